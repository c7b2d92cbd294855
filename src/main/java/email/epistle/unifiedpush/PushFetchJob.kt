/*
 * Fills the placeholder notification with the newest letter in a scheduled job. schedule queues it
 * for any network, and the system then calls onStartJob. That method reads the token and API base
 * from PushPlaceholder.share and does the HTTP request on a new thread, not on the calling thread.
 * Returning true keeps the job alive until that thread calls jobFinished. Any failure or non-200
 * answer leaves the notification as PushPlaceholder.show left it.
 */
package email.epistle.unifiedpush

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Fetches the newest letter from the mail API, with the token that PushPlaceholder.setShare stored,
 * and fills the placeholder notification with it.
 */
class PushFetchJob : JobService() {

    override fun onStartJob(params: JobParameters): Boolean {
        val share = PushPlaceholder.share(this)
        // With no token stored there is nothing to fetch.
        val token = share.getString("token", null) ?: return false
        val api = share.getString("api", "") ?: ""
        Thread {
            try {
                val conn = URL("$api/messages/latest").openConnection() as HttpURLConnection
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                // Only a 200 answer fills. Any other status just falls through to finishing the
                // job.
                if (conn.responseCode == 200) {
                    // The opt getters give "", false or 0 for missing fields, so a partial answer
                    // still fills.
                    val o = JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
                    PushPlaceholder.fill(this, o.optString("from"), o.optString("subject"),
                        o.optBoolean("encrypted"), o.optInt("unread"))
                }
                conn.disconnect()
            } catch (_: Exception) {
                // The placeholder stays as it is.
            }
            // Reached after success and after a caught failure alike. The false asks for no
            // reschedule.
            jobFinished(params, false)
        }.start()
        return true
    }

    /**
     * A job stopped by the system is not retried.
     */
    override fun onStopJob(params: JobParameters) = false

    companion object {
        /**
         * Scheduling again with the same id replaces a pending job, so several pushes queue one
         * fetch.
         */
        private const val JOB_ID = 4711

        fun schedule(c: Context) {
            val job = JobInfo.Builder(JOB_ID, ComponentName(c, PushFetchJob::class.java))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build()
            // With no JobScheduler the call is skipped and nothing is fetched.
            c.getSystemService(JobScheduler::class.java)?.schedule(job)
        }
    }
}
