package dev.obravia.app.sternwaysystembars

import android.content.Context
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.system.exitProcess

/**
 * Wraps Thread.setDefaultUncaughtExceptionHandler: an exception uncaught on the main or a worker
 * thread has its time/version/thread/stack written to filesDir/crash-native.txt, then goes on to
 * the previous handler.
 */
object NativeCrashRecorder {
  const val FILE_NAME = "crash-native.txt"

  @Volatile private var installed = false

  @Synchronized
  fun install(context: Context) {
    // A second install would wrap our own handler and write the file twice per crash.
    if (installed) return
    installed = true
    val filesDir: File = context.filesDir
    val version =
      try {
        // The version is read once at install time, so the crash path does no package manager
        // lookup.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
      } catch (_: Exception) {
        ""
      }
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
      try {
        // Each crash overwrites the file, so only the latest crash is kept.
        File(filesDir, FILE_NAME).writeText(format(thread, throwable, version))
      } catch (_: Throwable) {
        // The crash path itself must not throw again, so a failed write is swallowed.
      }
      // With no previous handler, the process ends here.
      if (previous == null) {
        // Killing the process here keeps a crashed app from staying alive with no handler.
        android.os.Process.killProcess(android.os.Process.myPid())
        exitProcess(10)
      }
      // On to the previous handler, keeping the default crash behaviour.
      previous.uncaughtException(thread, throwable)
    }
  }

  private fun format(thread: Thread, throwable: Throwable, version: String): String {
    val sw = StringWriter()
    throwable.printStackTrace(PrintWriter(sw))
    // A new formatter is built per call because SimpleDateFormat is not thread-safe; the time is
    // in UTC with a literal Z.
    val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
      timeZone = TimeZone.getTimeZone("UTC")
    }.format(Date())
    return buildString {
      append("time: ").append(timestamp).append('\n')
      append("version: ").append(version).append('\n')
      append("thread: ").append(thread.name).append('\n')
      append('\n')
      append(sw.toString())
    }
  }
}
