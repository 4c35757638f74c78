// Stand-in for the Expo host's EventDispatcher: a property delegate of an ExpoView; calling the
// property sends an event, named after the property, to the host.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>) = ViewEventCallback(property.name, thisRef)
}

class ViewEventCallback(private val name: String, private val view: ExpoView) {
  operator fun invoke(body: Map<String, Any?>) {
    view.appContext.onViewEvent?.invoke(name, body)
  }
}
