// Stand-in for the Expo host's ExpoView: the base of a module's native view, a LinearLayout
// that keeps the AppContext it was created with.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context)
