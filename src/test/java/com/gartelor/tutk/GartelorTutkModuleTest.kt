/*
 * Drives the camera module's functions and its one view under Robolectric, checking the events the
 * view sends through AppContext.onViewEvent into a queue. The view connects on its own thread, so
 * those tests poll with a ten-second timeout, while events from stop and a failed screenshot are
 * read at once. The functions answer false until a view has a licence key. After start runs until
 * the licence is refused and the SDK is deinitialized, the view still counts as running for stop
 * and captureScreenshot.
 */
package com.gartelor.tutk

import android.graphics.BitmapFactory
import android.util.Base64
import android.view.View
import expo.modules.kotlin.AppContext
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GartelorTutkModuleTest {
  private val appContext = AppContext(RuntimeEnvironment.getApplication())
  private val events = LinkedBlockingQueue<Pair<String, Map<String, Any?>>>()
  private val module = GartelorTutkModule().apply { appContext = this@GartelorTutkModuleTest.appContext }.definition()
  private val viewDefinition = module.view!!
  private val view = viewDefinition.createView(appContext.reactContext!!, appContext)

  init {
    // The view already exists here, but creating it sends no event, as the first test's empty
    // queue shows.
    appContext.onViewEvent = { name, body -> events.add(name to body) }
    view.measure(View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY))
    view.layout(0, 0, 640, 360)
  }

  private fun log(message: String) = "onLog" to mapOf("message" to message)

  private fun startAndWait() {
    assertEquals(true, module.call("start"))
    val sent = mutableListOf<Pair<String, Map<String, Any?>>>()
    // Skips any earlier event, such as the failed onScreenShot from a captureScreenshot before
    // start, and leaves the queue empty; a ten-second silence fails with a NullPointerException.
    while (sent.lastOrNull() != log("deinitializeSDKModules")) sent.add(events.poll(10, TimeUnit.SECONDS)!!)
  }

  @Test
  fun functionsAnswerFalseUntilAViewHasALicenseKey() {
    viewDefinition.setProp(view, "udid", "DEMO0000000000000001")
    // A udid alone is not enough: each answers false and sends nothing.
    for (function in listOf("start", "stop", "captureScreenshot")) assertEquals(false, module.call(function))
    assertEquals(0, events.size)

    viewDefinition.setProp(view, "licenseKey", "some-key")
    for (function in listOf("stop", "captureScreenshot")) assertEquals(true, module.call(function))
    startAndWait()
  }

  @Test
  fun startLogsEachStepUntilTheLicenceIsRefusedThenDeinitializes() {
    viewDefinition.setProp(view, "licenseKey", "some-key")
    assertEquals(true, module.call("start"))

    // -1 is what TUTK_SDK_Set_License_Key returns for every key, and onDisconnect repeats it as
    // errorCode.
    val expected = listOf(
      log("start connect tutk!"), log("initializeSDKModules"), log("TUTK_SDK_Set_License_Key: -1"),
      "onDisconnect" to mapOf("errorCode" to -1), log("deinitializeSDKModules"),
    )
    // One poll per expected event; a timeout yields null, so a missing event fails the comparison.
    assertEquals(expected, expected.map { events.poll(10, TimeUnit.SECONDS) })
  }

  @Test
  fun stopEndsARunningViewAndLeavesAStoppedOne() {
    viewDefinition.setProp(view, "licenseKey", "some-key")
    assertEquals(true, module.call("stop"))
    assertEquals(0, events.size)

    startAndWait()
    assertEquals(true, module.call("stop"))
    // Read without waiting, so stop has sent both events by the time it returns.
    assertEquals(listOf(log("tutk stop!"), log("deinitializeSDKModules")), events.toList())
    events.clear()
    module.call("stop")
    assertEquals(0, events.size)
  }

  @Test
  fun screenshotOfAViewThatIsNotRunningFails() {
    viewDefinition.setProp(view, "licenseKey", "some-key")
    module.call("captureScreenshot")

    assertEquals(listOf("onScreenShot" to mapOf("status" to false)), events.toList())
  }

  @Test
  fun screenshotOfARunningViewIsAPngAtTheResolution() {
    viewDefinition.setProp(view, "licenseKey", "some-key")
    viewDefinition.setProp(view, "resolutionWidth", 320)
    viewDefinition.setProp(view, "resolutionHeight", 240)
    startAndWait()
    module.call("captureScreenshot")

    val (name, body) = events.poll(10, TimeUnit.SECONDS)!!
    assertEquals("onScreenShot" to true, name to body["status"])
    val png = Base64.decode(body["base64"] as String, Base64.DEFAULT)
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeByteArray(png, 0, png.size, options)
    // Bytes 1 to 3 of any PNG spell PNG; the size comes from the 320 by 240 resolution props, not
    // the 640 by 360 layout.
    assertEquals(listOf("PNG", 320, 240), listOf(String(png, 1, 3), options.outWidth, options.outHeight))
  }
}
