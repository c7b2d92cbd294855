package email.epistle.unifiedpush

import android.app.ActivityManager.RunningAppProcessInfo
import android.os.Looper
import distributor.Distributor
import email.epistle.Example
import java.io.File
import java.util.Calendar
import mailapi.MailApi
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.unifiedpush.android.connector.FailedReason

@RunWith(RobolectricTestRunner::class)
class EpistleUnifiedPushTest {

  private val app = RuntimeEnvironment.getApplication()
  /**
   * One string per event, for example "instance=default, kind=unregistered". The kind key is added
   * by emit.
   */
  private val events = mutableListOf<String>()
  /**
   * Stays null unless a test installs it, and push then delivers nothing.
   */
  private var distributor: Distributor? = null
  /**
   * phone runs first so the connector's static state is reset and the service is bindable before
   * the module's OnCreate.
   */
  private val loaded = Example.phone(app).let { Example.load(app, EpistleUnifiedPushModule()) { _, b -> events += b.keySet().sorted().joinToString { "$it=${b.get(it)}" } } }

  /**
   * Idling the main looper lets broadcasts and posted work finish before the assertions.
   */
  private fun call(function: String, vararg args: Any?): Any? =
    Example.call(loaded, function, args.toList()).getOrThrow().also { shadowOf(Looper.getMainLooper()).idle() }

  /**
   * The push result is ignored. A test sees what happened through events and the notification.
   */
  private fun push() { Example.push(app, distributor, "ping"); shadowOf(Looper.getMainLooper()).idle() }

  private fun shown() = Example.notification(app)

  @Test
  fun registersThroughTheDistributorAndUnregisters() {
    distributor = Example.installDistributor(app)
    assertEquals(listOf("distributor.standin"), call("distributors"))
    assertNull(call("current"))
    assertNull(call("token"))
    assertEquals(true, call("register"))
    assertEquals("distributor.standin", call("current"))
    val token = JSONObject(call("token") as String)
    assertEquals(setOf("url", "pubKey", "auth"), token.keys().asSequence().toSet())
    // Exactly one event arrives, and its endpoint is the same URL the token JSON holds.
    assertEquals(listOf("endpoint=${token.getString("url")}, instance=default, kind=newEndpoint"), events)
    assertEquals(true, call("unregister"))
    // The distributor's UNREGISTERED answer reaches onUnregistered, which clears the store.
    assertNull(call("token"))
  }

  @Test
  fun registerResolvesFalseWithoutADistributor() {
    // Without installDistributor there is nothing to register with, so register resolves false
    // rather than failing.
    assertEquals(emptyList<String>(), call("distributors"))
    assertEquals(false, call("register"))
  }

  @Test
  fun pushShowsThePlaceholderThatTheJobFillsAndDismissCancels() {
    val mbox = File.createTempFile("mailbox", ".mbox")
    // Two letters, and the newer one, from Bob, has an armored body, so the fetch should report it
    // as encrypted.
    mbox.writeText("From a\nFrom: Ada\nSubject: Old\n\nhi\n\nFrom b\nFrom: Bob\nSubject: Keys\n\n" +
      "-----BEGIN PGP MESSAGE-----\n\nhQEM\n-----END PGP MESSAGE-----\n")
    // Port 0 lets the system pick a free port. The token passed here must match the one given to
    // setNotifyShare.
    val server = MailApi.start(0, "t0ken", mbox)
    try {
      distributor = Example.installDistributor(app)
      call("register")
      // Notifications on, sound on, vibrate off, no quiet hours, which picks the "mail-sound"
      // channel.
      call("setNotifyConfig", true, true, false, "off")
      call("setNotifyShare", "t0ken", "http://127.0.0.1:${server.address.port}/", "full")
      push()
      assertEquals("decrypted=false, instance=default, kind=message, message=ping", events.last())
      // Before the job runs, only the generic placeholder is showing.
      assertEquals(listOf("New letter", "Tap to read it", null, "mail-sound"), shown())
      Example.runJobs(app)
      // The encrypted subject is replaced by "Encrypted letter", and the two letters give "2
      // unread".
      assertEquals(listOf("Bob", "Encrypted letter", "2 unread", "mail-sound"), shown())
      call("dismissPlaceholder")
      assertNull(shown())
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun theJobFetchesNothingWithoutAToken() {
    // No share has been set, so onStartJob returns false and the placeholder stays generic. The
    // default settings give channel "mail".
    PushPlaceholder.show(app)
    Example.runJobs(app)
    assertEquals(listOf("New letter", "Tap to read it", null, "mail"), shown())
  }

  @Test
  fun failuresAndUnregistrationReachJsAndClearTheToken() {
    // Something must be stored first so that its clearing can be seen.
    Store.save(app, "{}")
    val service = Robolectric.buildService(EpistlePushService::class.java).create().get()
    // The callbacks are called directly, without going through the connector.
    service.onRegistrationFailed(FailedReason.NETWORK, "default")
    service.onUnregistered("default")
    assertEquals(listOf("instance=default, kind=registrationFailed, reason=NETWORK", "instance=default, kind=unregistered"), events)
    assertNull(Store.get(app))
  }

  @Test
  fun emitKeepsStringsAndBooleansAndNeedsALiveModule() {
    EpistleUnifiedPushModule.emit("x", mapOf("s" to "a", "b" to true, "n" to 1, "m" to mapOf("k" to "v")))
    // The Int and the nested map are dropped, and kind is added.
    assertEquals(listOf("b=true, kind=x, s=a"), events)
    // After OnDestroy, emit delivers nothing.
    loaded.onDestroy()
    EpistleUnifiedPushModule.emit("y", emptyMap())
    assertEquals(1, events.size)
  }

  @Test
  fun setShareWipesEverythingOnAnEmptyToken() {
    call("setNotifyShare", "t", "http://api/", "hidden")
    // The trailing slash is stripped when stored.
    assertEquals("http://api", PushPlaceholder.share(app).getString("api", null))
    call("setNotifyShare", "", "http://api", "full")
    // An empty token removes every key, including api and preview.
    assertEquals(emptySet<String>(), PushPlaceholder.share(app).all.keys)
  }

  @Test
  fun fillFollowsThePreviewModeAndOnlyReplacesAShowingNotification() {
    PushPlaceholder.fill(app, "Ann", "Hi", false, 5)
    // With nothing showing, fill does not post a notification.
    assertNull(shown())
    // full shows sender and subject, hidden keeps the generic text, and sender shows the sender
    // with "New letter". An unread count of 1 gives no sub text.
    for ((preview, expected) in listOf("full" to listOf("Ann", "Hi", null), "hidden" to listOf("New letter", "Tap to read it", null),
        "sender" to listOf("Ann", "New letter", null))) {
      PushPlaceholder.setShare(app, "t", "http://api", preview)
      PushPlaceholder.show(app)
      PushPlaceholder.fill(app, "Ann", "Hi", false, 1)
      assertEquals(expected, shown()!!.take(3))
    }
    PushPlaceholder.setShare(app, "t", "http://api", "full")
    // The notification from the loop is still showing. An empty subject becomes "(no subject)",
    // and 2 unread shows as a sub text.
    PushPlaceholder.fill(app, "Ann", "", false, 2)
    assertEquals(listOf("Ann", "(no subject)", "2 unread"), shown()!!.take(3))
  }

  @Test
  fun showDoesNothingWhenDisabledOrInTheForeground() {
    // Disabled notifications show nothing.
    PushPlaceholder.configure(app, false, true, true, "off")
    PushPlaceholder.show(app)
    assertNull(shown())
    PushPlaceholder.configure(app, true, true, true, "off")
    // With the app in the foreground, nothing is shown even when enabled.
    Example.background(app, RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
    PushPlaceholder.show(app)
    assertNull(shown())
  }

  @Test
  fun theChannelFollowsSoundAndVibrateUnlessInQuietHours() {
    // Quiet ranges are built around the current hour. At 22, for example, "22-23" is quiet and
    // "23-22" is not.
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    val channel = { sound: Boolean, vibrate: Boolean, quiet: String ->
      PushPlaceholder.configure(app, true, sound, vibrate, quiet)
      PushPlaceholder.show(app)
      shown()!![3]
    }
    // Sound and vibrate give "mail", vibrate alone gives "mail-vibrate", and neither gives
    // "mail-silent".
    assertEquals("mail", channel(true, true, "off"))
    assertEquals("mail-vibrate", channel(false, true, "off"))
    assertEquals("mail-silent", channel(false, false, "off"))
    // A range that covers this hour silences even sound and vibrate.
    assertEquals("mail-silent", channel(true, true, "$hour-${(hour + 1) % 24}"))
    // A range that wraps past midnight: from the next hour up to this one is not quiet, and the
    // other way round this hour is.
    assertEquals("mail", channel(true, true, "${(hour + 1) % 24}-$hour"))
    assertEquals("mail-silent", channel(true, true, "$hour-${(hour + 23) % 24}"))
  }
}
