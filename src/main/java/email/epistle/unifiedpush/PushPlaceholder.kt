/*
 * Posts, updates and removes one new-mail notification. show posts a generic placeholder when
 * notifications are enabled and the app is not in the foreground, and then schedules PushFetchJob.
 * fill later rewrites that same notification with the sender and subject, but only while it is
 * still showing. The values stored by configure pick one of four channels, and the preview mode
 * stored by setShare decides how much fill reveals.
 */
package email.epistle.unifiedpush

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.Calendar

object PushPlaceholder {

    private const val TAG = "epistle-ping"
    /**
     * TAG plus ID name the single notification; post, showing and cancel all use this pair, so
     * each new post replaces the previous one instead of stacking.
     */
    private const val ID = 1

    private const val PREFS = "epistle_push"

    private const val SHARE = "epistle_notify_share"

    fun configure(c: Context, enabled: Boolean, sound: Boolean, vibrate: Boolean, quiet: String) {
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean("enabled", enabled)
            .putBoolean("sound", sound)
            .putBoolean("vibrate", vibrate)
            .putString("quiet", quiet)
            .apply()
    }

    /**
     * A null or empty token wipes the whole share file, including api and preview; otherwise
     * trailing slashes are removed from api before it is stored.
     */
    fun setShare(c: Context, token: String?, api: String, preview: String) {
        val e = c.getSharedPreferences(SHARE, Context.MODE_PRIVATE).edit()
        if (token.isNullOrEmpty()) {
            e.clear()
        } else {
            e.putString("token", token)
             .putString("api", api.trimEnd('/'))
             .putString("preview", preview)
        }
        e.apply()
    }

    fun share(c: Context): SharedPreferences =
        c.getSharedPreferences(SHARE, Context.MODE_PRIVATE)

    /**
     * A missing manager or any exception counts as not showing.
     */
    fun showing(c: Context): Boolean {
        return try {
            val nm = c.getSystemService(NotificationManager::class.java) ?: return false
            nm.activeNotifications?.any { it.tag == TAG && it.id == ID } == true
        } catch (_: Exception) {
            false
        }
    }

    fun cancel(c: Context) {
        try {
            NotificationManagerCompat.from(c).cancel(TAG, ID)
        } catch (_: Exception) {
            // nothing to do
        }
    }

    fun show(c: Context) {
        // enabled defaults to true, so placeholders appear even if configure was never called.
        if (!c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("enabled", true)) return
        if (inForeground()) return
        val posted = post(c, "New letter", "Tap to read it", sub = null, alertOnce = false)
        // The fetch job is scheduled only when post succeeded, so nothing runs when the user has
        // blocked notifications.
        if (posted) PushFetchJob.schedule(c)
    }

    fun fill(c: Context, from: String, subject: String, encrypted: Boolean, unseen: Int) {
        if (!showing(c)) return
        // "full" shows the subject, or "Encrypted letter"; "hidden" keeps the placeholder wording
        // and title; any other value shows the sender with generic text.
        val preview = share(c).getString("preview", "full") ?: "full"
        val title = if (preview == "hidden" || from.isBlank()) "New letter" else from
        val text = when (preview) {
            "full" -> if (encrypted) "Encrypted letter"
                else subject.ifBlank { "(no subject)" }
            "hidden" -> "Tap to read it"
            else -> "New letter"
        }
        // For example, unseen 3 gives "3 unread", while 1 or 0 gives no sub-text.
        val sub = if (unseen > 1) "$unseen unread" else null
        // alertOnce keeps the update from sounding or vibrating a second time over the
        // placeholder.
        post(c, title, text, sub, alertOnce = true)
    }

    private fun post(
        c: Context, title: String, text: String, sub: String?, alertOnce: Boolean
    ): Boolean {
        val prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return try {
            val nm = NotificationManagerCompat.from(c)
            // Returns false without posting when notifications are blocked; a SecurityException
            // also yields false.
            if (!nm.areNotificationsEnabled()) return false
            val channel = channelFor(
                prefs.getBoolean("sound", true),
                prefs.getBoolean("vibrate", true),
                prefs.getString("quiet", "off") ?: "off",
            )
            ensureChannel(c, channel)
            // Tapping opens the launcher activity; if there is none, the notification gets no
            // content intent.
            val intent = c.packageManager.getLaunchIntentForPackage(c.packageName)
            val pi = if (intent != null) PendingIntent.getActivity(
                c, 0, intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ) else null

            val b = NotificationCompat.Builder(c, channel)
                .setSmallIcon(smallIcon(c))
                .setColor(0xFF4A1238.toInt())
                .setContentTitle(title)
                .setContentText(text)
            if (sub != null) b.setSubText(sub)
            if (pi != null) b.setContentIntent(pi)
            b.setOnlyAlertOnce(alertOnce)
                .setCategory(NotificationCompat.CATEGORY_EMAIL)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setAutoCancel(true)
            nm.notify(TAG, ID, b.build())
            true
        } catch (_: SecurityException) {
            false
        }
    }

    private fun channelFor(sound: Boolean, vibrate: Boolean, quiet: String): String {
        // Quiet hours override both the sound and vibrate settings.
        if (inQuiet(quiet)) return "mail-silent"
        return when {
            sound && vibrate -> "mail"
            sound -> "mail-sound"
            vibrate -> "mail-vibrate"
            else -> "mail-silent"
        }
    }

    // Quiet hours are "start-end"; a start after the end wraps past midnight.
    private fun inQuiet(quiet: String): Boolean {
        // Anything that isn't exactly two integers, such as the default "off", means no quiet
        // hours. With "22-7", hour 23 is quiet and hour 7 is not, because the end is exclusive.
        // "5-5" is never quiet.
        val hours = quiet.split("-").mapNotNull { it.toIntOrNull() }
        if (hours.size != 2) return false
        val start = hours[0]
        val end = hours[1]
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return if (start > end) hour >= start || hour < end
               else hour >= start && hour < end
    }

    private fun ensureChannel(c: Context, id: String) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left unchanged; each sound and vibrate combination therefore gets
        // its own ID rather than editing one channel.
        if (nm.getNotificationChannel(id) != null) return
        val (name, sound, vibrate) = when (id) {
            "mail" -> Triple("New mail", true, true)
            "mail-sound" -> Triple("New mail (sound, no vibration)", true, false)
            "mail-vibrate" -> Triple("New mail (vibration only)", false, true)
            else -> Triple("New mail (silent)", false, false)
        }
        // Channels that sound or vibrate use high importance; the silent one uses default.
        val importance = if (sound || vibrate) NotificationManager.IMPORTANCE_HIGH
            else NotificationManager.IMPORTANCE_DEFAULT
        val ch = NotificationChannel(id, name, importance)
        // Without clearing it, the channel would play the default sound.
        if (!sound) ch.setSound(null, null)
        ch.enableVibration(vibrate)
        if (vibrate) ch.vibrationPattern = longArrayOf(0, 250, 150, 250)
        ch.lightColor = 0xFFA3242B.toInt()
        nm.createNotificationChannel(ch)
    }

    private fun smallIcon(c: Context): Int {
        return try {
            val ai = c.packageManager.getApplicationInfo(
                c.packageName, PackageManager.GET_META_DATA)
            // The Expo metadata icon is preferred; 0 or absent falls back to the app icon, and a
            // lookup failure uses applicationInfo.icon.
            val meta = ai.metaData?.getInt(
                "expo.modules.notifications.default_notification_icon", 0) ?: 0
            if (meta != 0) meta else ai.icon
        } catch (_: Exception) {
            c.applicationInfo.icon
        }
    }

    private fun inForeground(): Boolean {
        val info = RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        // Smaller importance values are more prominent, so <= covers the foreground level and
        // anything ranked above it.
        return info.importance <= RunningAppProcessInfo.IMPORTANCE_FOREGROUND
    }
}
