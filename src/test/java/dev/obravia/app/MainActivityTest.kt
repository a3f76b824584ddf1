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
    val activity = Robolectric.buildActivity(MainActivity::class.java, send).create().get()
    assertEquals(ObraviaShareIntentModule.OPEN_IN_OBRAVIA, activity.intent.dataString)
    assertEquals(listOf(mapOf("count" to 1)), host.named("onShare"))
    val files = host.call("takeSharedFiles") as List<*>
    assertEquals("notes.txt", (files.single() as Map<*, *>)["name"])
    assertEquals(emptyList<Any>(), host.call("takeSharedFiles"))
  }

  @Test
  fun volumeKeyReachesJs() {
    val host = Host(ObraviaVolumeButtonsModule())
    host.module.fire("OnStartObserving")
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)))
    assertEquals(listOf(mapOf("direction" to "up")), host.named("onVolumeButton"))
  }
}
