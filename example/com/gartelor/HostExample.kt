// The start: does the Expo host's part under Robolectric. It loads the modules that
// expo-module.config.json names, calls their functions by name and prints each call.
package com.gartelor

import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HostExample {
  /**
   * One AppContext serves every module and the view made below; its reactContext is the
   * Robolectric application that createView receives.
   */
  private val appContext = AppContext(RuntimeEnvironment.getApplication())
  /**
   * Thread-safe queue that carries event bodies from the view's thread to this one, where poll
   * waits for them.
   */
  private val events = LinkedBlockingQueue<Map<String, Any?>>()

  @Test
  fun run() {
    // Read from the working directory; the file must hold an android object with a modules array
    // of class names, or JSONException is thrown.
    val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    val modules = (0 until names.length()).associate { i ->
      val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      val definition = module.definition()
      // Modules are keyed by the name their definition declares, not by class name; if two share a
      // name, associate keeps the last.
      definition.name to definition
    }

    // Set before any call, since an event sent while onViewEvent is null is dropped.
    appContext.onViewEvent = { name, body ->
      println("  event $name ${body.mapValues { (key, value) -> if (key == "base64") "${value.toString().take(40)}..." else value }}")
      events.add(body)
    }

    val notifications = modules.getValue("GartelorPrintNotification")
    // Per the module's own tests, this posts notification 90007 at 15 percent, determinate because
    // the last argument is false.
    call(notifications, "showProgress", 7, "Printing benchy", "Layer 12 of 80", 15, false)
    call(notifications, "cancelProgress", 7)

    val camera = modules.getValue("GartelorTutkModule")
    // No view has a licence key yet, so this answers false and sends no event.
    call(camera, "start")
    val viewDefinition = camera.view!!
    val view = viewDefinition.createView(appContext.reactContext!!, appContext)
    // A screen would measure and lay the view out.
    view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 640, 360)
    val props = mapOf(
      "licenseKey" to "demo-licence-key", "udid" to "DEMO0000000000000001", "pinCode" to "123456",
      "amToken" to "demo-am-token", "rentRealm" to "demo-realm", "region" to "cn",
      "resolutionWidth" to 640, "resolutionHeight" to 360, "rotateDegree" to 0,
    )
    for ((prop, value) in props) {
      viewDefinition.setProp(view, prop, value)
      println("GartelorTutkView.$prop = $value")
    }
    call(camera, "start")
    // The view connects on its own thread; its last step is to deinitialize the SDK.
    while (events.poll(10, TimeUnit.SECONDS)!!["message"] != "deinitializeSDKModules") {}
    // The view still answers as running after deinitializing, so this sends an onScreenShot with a
    // 640 by 360 PNG, whose base64 the listener above shortens.
    call(camera, "captureScreenshot")
    call(camera, "stop")
  }

  private fun call(module: ModuleDefinitionData, function: String, vararg args: Any?) {
    val result = module.call(function, *args)
    println("${module.name}.$function(${args.joinToString()}) -> $result")
  }
}
