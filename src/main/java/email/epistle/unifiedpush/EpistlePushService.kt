/*
 * Reacts to each UnifiedPush connector callback and reports it to JS through
 * EpistleUnifiedPushModule.emit, always with the instance name. A new endpoint is first saved
 * through Store as JSON. That JSON holds the URL and, when the connector supplies one, the WebPush
 * key pair. A message shows the placeholder notification before it is reported. Unregistration
 * clears what Store holds.
 */
package email.epistle.unifiedpush

import org.json.JSONObject
import org.unifiedpush.android.connector.FailedReason
import org.unifiedpush.android.connector.PushService
import org.unifiedpush.android.connector.data.PushEndpoint
import org.unifiedpush.android.connector.data.PushMessage

/** Receives the UnifiedPush connector's events: stores the endpoint, shows the placeholder, tells JS. */
class EpistlePushService : PushService() {

    override fun onNewEndpoint(endpoint: PushEndpoint, instance: String) {
        val json = JSONObject().put("url", endpoint.url)
        // Without a key set, only "url" is saved. The register test expects all three keys, url,
        // pubKey and auth.
        endpoint.pubKeySet?.let { json.put("pubKey", it.pubKey).put("auth", it.auth) }
        Store.save(this, json.toString())
        // JS gets only the URL, not the keys. The module's token function hands back the saved
        // JSON instead.
        EpistleUnifiedPushModule.emit("newEndpoint", mapOf("endpoint" to endpoint.url, "instance" to instance))
    }

    override fun onMessage(message: PushMessage, instance: String) {
        PushPlaceholder.show(this)
        EpistleUnifiedPushModule.emit("message", mapOf(
            "message" to String(message.content), "decrypted" to message.decrypted, "instance" to instance))
    }

    override fun onRegistrationFailed(reason: FailedReason, instance: String) {
        // The enum's name is sent, for example "NETWORK".
        EpistleUnifiedPushModule.emit("registrationFailed", mapOf("reason" to reason.name, "instance" to instance))
    }

    override fun onUnregistered(instance: String) {
        // Cleared before emitting, so a JS listener that asks for the token already gets null.
        Store.clear(this)
        EpistleUnifiedPushModule.emit("unregistered", mapOf("instance" to instance))
    }
}
