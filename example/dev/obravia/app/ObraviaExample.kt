/*
 * Both modules share one AppContext, so an event from either reaches the single printing callback,
 * and the share is taken in while MainActivity is created, before takeSharedFiles reads it back.
 */
package dev.obravia.app

import android.content.Intent
import android.net.Uri
import dev.obravia.app.sternwaycore.ObraviaCoreModule
import dev.obravia.app.sternwayshareintent.ObraviaShareIntentModule
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The host's part, under Robolectric: load two modules as Expo would, start MainActivity with a share, call them by name. */
@RunWith(RobolectricTestRunner::class)
class ObraviaExample {
  @Test
  fun run() {
    val appContext = AppContext(RuntimeEnvironment.getApplication())
    appContext.onEvent = { name, body -> println("event $name $body") }
    val core = ModuleHost(ObraviaCoreModule(), appContext)
    val share = ModuleHost(ObraviaShareIntentModule(), appContext)

    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
      .putExtra(Intent.EXTRA_STREAM, Uri.parse("content://other.app.files/docs/notes.txt"))
    val activity = Robolectric.buildActivity(MainActivity::class.java, send).setup().get()
    appContext.currentActivity = activity
    // onCreate replaced the launch intent with the share module's result, so this prints that
    // result's data rather than the shared stream's URI.
    println("MainActivity's intent: ${activity.intent.dataString}")
    println("takeSharedFiles: ${share.call("takeSharedFiles")}")
    println("version: ${core.call("version")}")
    core.call("send", "echo hello")
    // Sends the OnDestroy lifecycle event to the core module by name, so whatever teardown it
    // defines runs last.
    core.fire("OnDestroy")
  }
}
