/*
 * Exposes a native view to JavaScript as an Expo module: each prop set on the view is passed to
 * the matching setter, and three module functions start, stop or screenshot the view. Setting
 * licenseKey stores the view so these functions can reach it, and until that happens each function
 * returns false and does nothing.
 */
package com.gartelor.tutk

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class GartelorTutkModule : Module() {

  // The view that last received a license key; the module functions act on it.
  private var gartelorTutkView: GartelorTutkView? = null

  override fun definition() = ModuleDefinition {
    Name("GartelorTutkModule")

    // The result only tells whether a view was found to forward the call to, not whether the
    // view's own call succeeded.
    Function("start") {
      val view = gartelorTutkView ?: return@Function false
      view.start()
      return@Function true
    }

    Function("stop") {
      val view = gartelorTutkView ?: return@Function false
      view.stop()
      return@Function true
    }

    Function("captureScreenshot") {
      val view = gartelorTutkView ?: return@Function false
      view.captureScreenshot()
      return@Function true
    }

    View(GartelorTutkView::class) {
      // These are the event names the view may send back to JavaScript.
      Events("onLog", "onConnected", "onDisconnect", "onScreenShot")

      Prop("licenseKey") { view, licenseKey: String ->
        view.setLicenseKey(licenseKey)
        // With several views mounted, the functions act on whichever view set its license key most
        // recently.
        gartelorTutkView = view
      }

      Prop("udid") { view, udid: String ->
        view.setUDID(udid)
      }

      Prop("pinCode") { view, pinCode: String ->
        view.setPinCode(pinCode)
      }

      Prop("amToken") { view, amToken: String ->
        view.setAmToken(amToken)
      }

      Prop("rentRealm") { view, rentRealm: String ->
        view.setRentRealm(rentRealm)
      }

      Prop("region") { view, region: String ->
        view.setRegion(region)
      }

      Prop("resolutionWidth") { view, resolutionWidth: Int ->
        view.setResolutionWidth(resolutionWidth)
      }

      Prop("resolutionHeight") { view, resolutionHeight: Int ->
        view.setResolutionHeight(resolutionHeight)
      }

      Prop("rotateDegree") { view, rotateDegree: Int ->
        view.setRotateDegree(rotateDegree)
      }
    }
  }
}
