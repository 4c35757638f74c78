// Stand-in for the Expo host's module definition DSL: it records the module's name, its
// functions and its view, and lets the host call a function or create a view by name.
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass

class ModuleDefinitionData(
  val name: String,
  private val functions: Map<String, (List<Any?>) -> Any?>,
  val view: ViewDefinition<*>?,
) {
  fun call(function: String, vararg args: Any?): Any? {
    val body = functions[function] ?: throw IllegalArgumentException("No function $function in $name")
    return body(args.toList())
  }
}

class ViewDefinition<T : View>(
  private val viewClass: KClass<T>,
  private val props: Map<String, (T, Any?) -> Unit>,
) {
  fun createView(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  @Suppress("UNCHECKED_CAST")
  fun setProp(view: View, prop: String, value: Any?) {
    val body = props[prop] ?: throw IllegalArgumentException("No prop $prop on ${viewClass.simpleName}")
    body(view as T, value)
  }
}

@Suppress("UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private var view: ViewDefinition<*>? = null

  fun Name(name: String) {
    this.name = name
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  /**
   * Arguments are cast unchecked in this stub, unlike Expo, which checks their number and converts
   * each JS value to the parameter's type; here a wrong type fails as ClassCastException when body
   * is called, and too few as IndexOutOfBoundsException.
   */
  fun <P0, R> Function(name: String, body: (P0) -> R) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun <P0, P1, P2, P3, P4, R> Function(name: String, body: (P0, P1, P2, P3, P4) -> R) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2, args[3] as P3, args[4] as P4) }
  }

  fun <T : View> View(viewClass: KClass<T>, block: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(block).build()
  }

  fun build() = ModuleDefinitionData(name, functions, view)
}

@Suppress("UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) {
  private val props = mutableMapOf<String, (T, Any?) -> Unit>()

  // The host here passes every event to AppContext.onViewEvent, so the names need no record.
  fun Events(vararg names: String) {}

  fun <P> Prop(name: String, body: (T, P) -> Unit) {
    props[name] = { view, value -> body(view, value as P) }
  }

  fun build() = ViewDefinition(viewClass, props)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
