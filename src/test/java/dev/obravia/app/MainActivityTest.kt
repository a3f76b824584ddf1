/*
 * Modules are loaded through Host, then MainActivity is driven so its hooks reach the modules'
 * static handlers: intents go through handleIntent and key events through handleKeyEvent. The
 * host's module is expected to see what those static calls stored.
 */
package dev.obravia.app

import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import dev.obravia.app.sternwayshareintent.ObraviaShareIntentModule
import dev.obravia.app.sternwayvolumebuttons.ObraviaVolumeButtonsModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @Test
  fun shareReachesJs() {
    val host = Host(ObraviaShareIntentModule())
    val uri = Uri.parse("content://other.app.files/docs/notes.txt")
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, uri)
    // Only create() runs, which is enough for onCreate to pass the share through handleIntent.
    val controller = Robolectric.buildActivity(MainActivity::class.java, send).create()
    assertEquals(ObraviaShareIntentModule.OPEN_IN_OBRAVIA, controller.get().intent.dataString)
    assertEquals(listOf(mapOf("count" to 1)), host.named("onShare"))
    val files = host.call("takeSharedFiles") as List<*>
    assertEquals("notes.txt", (files.single() as Map<*, *>)["name"])
    // takeSharedFiles empties the store, so a second call returns an empty list.
    assertEquals(emptyList<Any>(), host.call("takeSharedFiles"))
    // A later share reaching the open activity is described with its own referrer.
    val chat = Uri.parse("android-app://com.example.chat")
    // newIntent goes through onNewIntent, the path for a share that reaches an activity already
    // open.
    controller.newIntent(
      Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain").putExtra(Intent.EXTRA_REFERRER, chat)
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(uri, Uri.parse("content://other.app.files/docs/b.txt"))),
    )
    // Each of the two streams carries the referrer given on its own intent.
    assertEquals(listOf(chat.toString(), chat.toString()), (host.call("takeSharedFiles") as List<*>).map { (it as Map<*, *>)["referrer"] })
  }

  @Test
  fun volumeKeyReachesJs() {
    val host = Host(ObraviaVolumeButtonsModule())
    // Volume presses are expected to reach JS only while it observes, so observing starts first.
    host.module.fire("OnStartObserving")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    // dispatchKeyEvent returns true because the module consumed the press, so the super call is
    // skipped.
    assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
    assertEquals(listOf(mapOf("direction" to "up")), host.named("onVolumeButton"))
  }
}
