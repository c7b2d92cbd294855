package email.epistle.unifiedpush

import android.app.Notification
import android.app.NotificationManager
import email.epistle.Example
import java.io.File
import mailapi.MailApi
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushFetchJobTest {

  private val app = RuntimeEnvironment.getApplication()

  private fun shown(): List<String?> {
    val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
    return listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_SUB_TEXT)
      .map { n.extras.getCharSequence(it)?.toString() }
  }

  @Test
  fun fillsTheShowingPlaceholderWithTheNewestLetter() {
    val mbox = File.createTempFile("mailbox", ".mbox").apply {
      writeText("From a\nFrom: Ada\nSubject: Old\n\nhi\n\nFrom b\nFrom: Bob\nSubject: Keys\n\n" +
        "-----BEGIN PGP MESSAGE-----\n\nhQEM\n-----END PGP MESSAGE-----\n")
    }
    val server = MailApi.start(0, "t0ken", mbox)
    try {
      PushPlaceholder.setShare(app, "t0ken", "http://127.0.0.1:${server.address.port}/", "full")
      Example.background(app)
      PushPlaceholder.show(app)
      assertEquals(listOf("New letter", "Tap to read it", null), shown())
      Example.runJobs(app)
      assertEquals(listOf("Bob", "Encrypted letter", "2 unread"), shown())
    } finally {
      server.stop(0)
    }
  }

  @Test
  fun fetchesNothingWithoutAToken() {
    Example.background(app)
    PushPlaceholder.show(app)
    Example.runJobs(app)
    assertEquals(listOf("New letter", "Tap to read it", null), shown())
  }
}
