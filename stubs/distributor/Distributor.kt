// Stand-in for a UnifiedPush distributor, another app on the phone. Registered as a receiver for the
// distributor actions, it answers REGISTER with NEW_ENDPOINT (an endpoint URL of its own for the
// app's token), UNREGISTER with UNREGISTERED, and delivers a push MESSAGE to the app registered at
// an endpoint. The host installs it as package PACKAGE.
package distributor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.util.UUID

class Distributor(private val phone: Context) : BroadcastReceiver() {

  /** Endpoint URL to the registered app's package and token. */
  private val registrations = LinkedHashMap<String, Pair<String, String>>()

  override fun onReceive(c: Context, intent: Intent) {
    val token = intent.getStringExtra("token") ?: return
    val app = intent.getStringExtra("application")
    when (intent.action) {
      REGISTER -> if (app != null) {
        val endpoint = registrations.entries.find { it.value == app to token }?.key
          ?: "https://push.distributor.invalid/${UUID.randomUUID()}"
        registrations[endpoint] = app to token
        phone.sendBroadcast(intent(app, "NEW_ENDPOINT", token).putExtra("endpoint", endpoint))
      }
      UNREGISTER -> registrations.entries.filter { it.value.second == token }.forEach {
        registrations.remove(it.key)
        phone.sendBroadcast(intent(it.value.first, "UNREGISTERED", token))
      }
    }
  }

  /** Delivers [message] to the app registered at [endpoint]; false when none is. */
  fun push(endpoint: String, message: ByteArray): Boolean {
    val (app, token) = registrations[endpoint] ?: return false
    phone.sendBroadcast(intent(app, "MESSAGE", token)
      .putExtra("bytesMessage", message).putExtra("id", UUID.randomUUID().toString()))
    return true
  }

  private fun intent(app: String, action: String, token: String) =
    Intent("org.unifiedpush.android.connector.$action").setPackage(app).putExtra("token", token)

  companion object {
    const val PACKAGE = "distributor.standin"
    const val REGISTER = "org.unifiedpush.android.distributor.REGISTER"
    const val UNREGISTER = "org.unifiedpush.android.distributor.UNREGISTER"
  }
}
