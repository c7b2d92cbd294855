package email.epistle

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.Context
import android.os.Process
import android.os.Bundle
import email.epistle.bcrypt.EpistleBcryptModule
import email.epistle.unifiedpush.EpistleUnifiedPushModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start: does the host's part under Robolectric. It loads both modules as the Expo runtime does,
 * then reads calls from standard input, one a line: `Module.function [JSON arguments]`, and prints
 * what each returned or resolved, the error it failed with, and every onPushEvent event.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val context = AppContext(app, Robolectric.buildActivity(Activity::class.java).setup().get())
    val modules = listOf(EpistleBcryptModule(), EpistleUnifiedPushModule()).map {
      it.create(context) { name, body -> println("event $name ${json(body)}") }
    }.associateBy { it.name }
    val promise = object : Promise {
      override fun resolve(value: Any?) = println(json(value))
      override fun reject(code: String, message: String?, cause: Throwable?) = println("error $message")
    }
    System.`in`.bufferedReader().lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
      val call = line.substringBefore(' ')
      val args = JSONArray(line.substringAfter(' ', "[]"))
      val module = modules[call.substringBefore('.')]
      if (module == null) println("error no module ${call.substringBefore('.')}")
      else module.call(call.substringAfter('.'), js(args) as List<*>, promise)
    }
  }

  /** A JSON value as JS hands it on: null, a list for an array. */
  private fun js(v: Any?): Any? = when (v) {
    JSONObject.NULL -> null
    is JSONArray -> List(v.length()) { js(v.get(it)) }
    else -> v
  }

  private fun json(v: Any?): String = when (v) {
    null -> "null"
    is ByteArray -> JSONArray(v.map { it.toInt() and 255 }).toString()
    is Bundle -> JSONObject(v.keySet().associateWith { v.get(it) }).toString()
    is List<*> -> JSONArray(v).toString()
    else -> JSONObject.wrap(v).let { if (it is String) JSONObject.quote(it) else it.toString() }
  }

  companion object {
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
        val type = Class.forName(job.service.className) as Class<JobService>
        val service = Robolectric.buildService(type).create().get()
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

    @JvmStatic
    fun main(args: Array<String>) {
      JUnitCore.runClasses(Example::class.java).failures.forEach { System.err.println(it.trace) }
      // Robolectric leaves its main looper's thread running.
      System.exit(0)
    }
  }
}
