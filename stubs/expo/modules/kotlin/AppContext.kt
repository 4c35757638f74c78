// Stand-in for the Expo host's AppContext: the Android context the host runs in, and the
// listener through which the host receives the events that its views send.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?) {
  var onViewEvent: ((name: String, body: Map<String, Any?>) -> Unit)? = null
}
