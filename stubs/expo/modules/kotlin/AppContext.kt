// Stand-in for Expo's module runtime: the AppContext a module and its views are given. The host
// (tests, the example) makes one per app, the way Expo does, and hears every event through it.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, var currentActivity: Activity? = null) {
  val throwingActivity: Activity
    get() = currentActivity ?: throw IllegalStateException("There is no current activity")

  /** Hears each module and view event with its body, as the JS side would. */
  var onEvent: (name: String, body: Map<String, Any?>?) -> Unit = { _, _ -> }
}
