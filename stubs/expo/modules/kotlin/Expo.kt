// Stand-in for the Expo modules runtime (expo.modules.kotlin), the host that loads the modules inside
// the app. Only what EpistleBcryptModule and EpistleUnifiedPushModule call; see modules/Module.kt.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

/** How an AsyncFunction answers JS. */
interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}

/** What the runtime hands a module: the app's React context and the activity on screen. */
class AppContext(val reactContext: Context?, val currentActivity: Activity?)
