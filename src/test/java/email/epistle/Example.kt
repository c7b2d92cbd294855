package email.epistle

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.os.Process
import androidkeystore.AndroidKeyStoreProvider
import distributor.Distributor
import email.epistle.bcrypt.EpistleBcryptModule
import email.epistle.unifiedpush.EpistlePushService
import email.epistle.unifiedpush.EpistleUnifiedPushModule
import email.epistle.unifiedpush.Store
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.unifiedpush.android.connector.internal.DBStore
import org.unifiedpush.android.connector.internal.InternalPushServiceConnection

/**
 * The start: does the host's part under Robolectric. It loads both modules as the Expo runtime does,
 * then reads calls from standard input, one a line: `Module.function [JSON arguments]`, and prints
 * what each returned or resolved, the error it failed with, and every onPushEvent event. `Phone.push
 * ["text"]`, `Phone.jobs` and `Phone.notification` do the phone's part.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    phone(app)
    val distributor = if (System.getProperty("distributor") != "none") installDistributor(app) else null
    val modules = listOf(EpistleBcryptModule(), EpistleUnifiedPushModule()).map {
      load(app, it) { name, body -> println("event $name ${json(body)}") }
    }.associateBy { it.name }
    System.`in`.bufferedReader().lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
      val (name, function) = line.substringBefore(' ').split('.') + ""
      val args = js(JSONArray(line.substringAfter(' ', "[]"))) as List<*>
      val result = when {
        name != "Phone" -> modules[name]?.let { call(it, function, args) } ?: Result.failure(Exception("no module $name"))
        function == "push" -> Result.success(push(app, distributor, args[0] as String))
        function == "jobs" -> Result.success(runJobs(app))
        else -> Result.success(notification(app))
      }
      println(result.fold(::json) { "error ${it.message}" })
      shadowOf(Looper.getMainLooper()).idle()
    }
  }

  /** A JSON value as JS hands it on: null, a list for an array. */
  private fun js(v: Any?): Any? = when (v) {
    JSONObject.NULL -> null
    is JSONArray -> List(v.length()) { js(v.get(it)) }
    else -> v
  }

  private fun json(v: Any?): String = when (v) {
    null, Unit -> "null"
    is ByteArray -> JSONArray(v.map { it.toInt() and 255 }).toString()
    is Bundle -> JSONObject(v.keySet().associateWith { v.get(it) }).toString()
    is List<*> -> JSONArray(v).toString()
    else -> JSONObject.wrap(v).let { if (it is String) JSONObject.quote(it) else it.toString() }
  }.replace("\\/", "/")

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      JUnitCore.runClasses(Example::class.java).failures.forEach { System.err.println(it.trace) }
      // Robolectric leaves its main looper's thread running.
      System.exit(0)
    }

    /** Loads [module] as the runtime does, with the app as React context and a running activity. */
    fun load(app: Application, module: Module, listener: (String, Bundle) -> Unit) =
      module.create(AppContext(app, Robolectric.buildActivity(Activity::class.java).setup().get()), listener)

    /** Calls a function with JS values; what it resolved, or what it failed with. */
    fun call(module: ModuleDefinitionData, function: String, args: List<Any?>): Result<Any?> {
      var answer: Result<Any?>? = null
      module.call(function, args, object : Promise {
        override fun resolve(value: Any?) { answer = Result.success(value) }
        override fun reject(code: String, message: String?, cause: Throwable?) {
          answer = Result.failure(cause ?: Exception(message))
        }
      })
      return answer ?: Result.success("pending")
    }

    /**
     * The phone's part: the keystore, the app's push service reachable through bindService, and the app
     * in the background.
     */
    fun phone(app: Application) {
      AndroidKeyStoreProvider.install()
      // The connector keeps its state in static fields, which Robolectric does not reset.
      ReflectionHelpers.setStaticField(DBStore::class.java, "instance", null)
      listOf("mService" to null, "binding" to false, "connected" to false)
        .forEach { ReflectionHelpers.setStaticField(InternalPushServiceConnection::class.java, it.first, it.second) }
      val push = Intent("org.unifiedpush.android.connector.PUSH_EVENT").setPackage(app.packageName)
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(push, ComponentName(app, EpistlePushService::class.java),
        Robolectric.buildService(EpistlePushService::class.java).create().get().onBind(push))
      background(app)
    }

    /** Installs the distributor stand-in as another app on the phone. */
    fun installDistributor(app: Application): Distributor {
      val component = ComponentName(Distributor.PACKAGE, Distributor::class.java.name)
      shadowOf(app.packageManager).apply {
        installPackage(PackageInfo().also { it.packageName = Distributor.PACKAGE })
        addReceiverIfNotPresent(component).exported = true
        addIntentFilterForReceiver(component, IntentFilter(Distributor.REGISTER))
      }
      return Distributor(app).also {
        app.registerReceiver(it, IntentFilter(Distributor.REGISTER).apply { addAction(Distributor.UNREGISTER) }, Context.RECEIVER_EXPORTED)
      }
    }

    /** Pushes [text] through the distributor to the endpoint that the app stored; false when it can't. */
    fun push(app: Context, distributor: Distributor?, text: String) =
      distributor?.push(JSONObject(Store.get(app) ?: "{}").optString("url"), text.toByteArray()) == true

    /** Puts the app's process in the background, as on a phone whose app is not on screen. */
    fun background(app: Context, importance: Int = RunningAppProcessInfo.IMPORTANCE_CACHED) =
      shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(
        listOf(RunningAppProcessInfo(app.packageName, Process.myPid(), null).also { it.importance = importance }))

    /** Runs the scheduled jobs, as the phone's JobScheduler would, each until it finishes. */
    fun runJobs(app: Context) {
      val scheduler = app.getSystemService(JobScheduler::class.java)!!
      for (job in scheduler.allPendingJobs) {
        scheduler.cancel(job.id)
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(job.service.className) as Class<JobService>).create().get()
        // JobParameters has no public constructor: the longest one, with empty values.
        val params = JobParameters::class.java.declaredConstructors.maxBy { it.parameterCount }.let { c ->
          c.isAccessible = true
          c.newInstance(*c.parameterTypes.map { java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(it, 1), 0) }.toTypedArray())
        } as JobParameters
        if (!service.onStartJob(params)) continue
        val until = System.currentTimeMillis() + 20000
        while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < until) Thread.sleep(20)
      }
    }

    /** The notification showing: title, text, sub text and channel; null when none is. */
    fun notification(app: Context): List<String?>? =
      shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()?.let { n ->
        listOf(Notification.EXTRA_TITLE, Notification.EXTRA_TEXT, Notification.EXTRA_SUB_TEXT)
          .map { n.extras.getCharSequence(it)?.toString() } + n.channelId
      }
  }
}
