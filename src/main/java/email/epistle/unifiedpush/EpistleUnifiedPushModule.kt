package email.epistle.unifiedpush

import android.content.Context
import android.os.Bundle
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference
import org.unifiedpush.android.connector.UnifiedPush

/**
 * EpistleUnifiedPush — Expo module exposing the UnifiedPush Android connector:
 * enumerate distributors, register/unregister, read the stored token, configure
 * the placeholder notification, and forward events to JS through `onPushEvent`.
 */
class EpistleUnifiedPushModule : Module() {

  override fun definition() = ModuleDefinition {
    Name("EpistleUnifiedPush")
    Events("onPushEvent")

    OnCreate { current = WeakReference(this@EpistleUnifiedPushModule) }
    // Clear only if this instance is still the registered one, so a newer module created before
    // this one is destroyed keeps its reference.
    OnDestroy { if (current?.get() === this@EpistleUnifiedPushModule) current = null }

    // Enumerate distributors known to the device.
    Function("distributors") {
      UnifiedPush.getDistributors(context())
    }

    // The acknowledged distributor, if any.
    Function("current") {
      UnifiedPush.getAckDistributor(context())
    }

    // Token value held in Store.
    Function("token") {
      Store.get(context())
    }

    // Selects the current or default distributor (through the activity when one
    // is attached) and registers on success. The promise resolves with whether
    // a distributor could be used.
    AsyncFunction("register") { promise: Promise ->
      val activity = appContext.currentActivity
      // Registration runs only when a distributor could be used; the promise resolves in both
      // cases.
      val done: (Boolean) -> Unit = { success ->
        if (success) UnifiedPush.register(context(), "default", "Epistle", null)
        promise.resolve(success)
      }
      if (activity != null) {
        UnifiedPush.tryUseCurrentOrDefaultDistributor(activity) { ok -> done(ok) }
      } else {
        // No activity attached: fall back to the React context.
        UnifiedPush.tryUseCurrentOrDefaultDistributor(context()) { ok -> done(ok) }
      }
    }

    AsyncFunction("unregister") {
      UnifiedPush.unregister(context(), "default")
      Store.clear(context())
      // Resolves true whenever the two calls above return without throwing.
      true
    }

    // setNotifyConfig(enabled, sound, vibrate, quiet): passes the
    // notification settings on to PushPlaceholder.
    Function("setNotifyConfig") { enabled: Boolean, sound: Boolean, vibrate: Boolean, quiet: String ->
      PushPlaceholder.configure(context(), enabled, sound, vibrate, quiet)
    }

    // setNotifyShare(token, api, preview): passes share data on to PushPlaceholder.
    Function("setNotifyShare") { token: String?, api: String, preview: String ->
      PushPlaceholder.setShare(context(), token, api, preview)
    }

    // Cancel the placeholder notification.
    Function("dismissPlaceholder") {
      PushPlaceholder.cancel(context())
    }
  }

  /**
   * Throws when no React context exists, so every function calling this fails then.
   */
  internal fun context(): Context =
    appContext.reactContext ?: throw IllegalArgumentException("no React context")

  companion object {
    // Weak reference to the live module instance; set on create, cleared on destroy.
    private var current: WeakReference<EpistleUnifiedPushModule>? = null

    /** Sends `kind` plus the String and Boolean entries of [data] as an `onPushEvent` event. */
    fun emit(kind: String, data: Map<String, Any>) {
      // With no live module the event is dropped, not queued.
      val module = current?.get() ?: return
      try {
        val payload = Bundle().apply {
          // "kind" is written first, so a data entry with the key "kind" overwrites it.
          putString("kind", kind)
          // Values other than String and Boolean, such as numbers or nested maps, are left out of
          // the payload.
          data.forEach { (k, v) ->
            when (v) {
              is String -> putString(k, v)
              is Boolean -> putBoolean(k, v)
              else -> {}
            }
          }
        }
        module.sendEvent("onPushEvent", payload)
      } catch (_: Exception) {
        // Delivery failures are ignored.
      }
    }
  }
}
