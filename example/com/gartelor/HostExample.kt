// The start: does the Expo host's part under Robolectric. It loads the modules that
// expo-module.config.json names, calls their functions by name and prints each call.
package com.gartelor

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HostExample {
  private val appContext = AppContext(RuntimeEnvironment.getApplication())

  @Test
  fun run() {
    val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    val modules = (0 until names.length()).associate { i ->
      val module = Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      val definition = module.definition()
      definition.name to definition
    }

    val notifications = modules.getValue("GartelorPrintNotification")
    call(notifications, "showProgress", 7, "Printing benchy", "Layer 12 of 80", 15, false)
    call(notifications, "cancelProgress", 7)
  }

  private fun call(module: ModuleDefinitionData, function: String, vararg args: Any?) {
    val result = module.call(function, *args)
    println("${module.name}.$function(${args.joinToString()}) -> $result")
  }
}
