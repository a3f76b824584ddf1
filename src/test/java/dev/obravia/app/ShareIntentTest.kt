package dev.obravia.app

import android.content.Intent
import android.net.Uri
import dev.obravia.app.sternwayshareintent.ObraviaShareIntentModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ShareIntentTest {
  private val host = Host(ObraviaShareIntentModule())
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()

  @Test
  fun sharedFilesFromOtherAppsAreDescribed() {
    Robolectric.setupContentProvider(OtherAppFiles::class.java, OtherAppFiles.AUTHORITY)
    OtherAppFiles.files["log.txt"] = "text/plain" to ByteArray(12)
    OtherAppFiles.files["shot.png"] = "image/png" to ByteArray(3)
    val uris = arrayListOf(OtherAppFiles.uri("log.txt"), OtherAppFiles.uri("shot.png"), Uri.parse("content://dev.obravia.app.files/own.txt"))
    activity.newIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris))
    assertEquals(ObraviaShareIntentModule.OPEN_IN_OBRAVIA, activity.get().intent.dataString)
    assertEquals(listOf(mapOf("count" to 2)), host.named("onShare"))
    val files = (host.call("takeSharedFiles") as List<*>).map { it as Map<*, *> }
    assertEquals(listOf("log.txt", "shot.png"), files.map { it["name"] })
    assertEquals(listOf(12.0, 3.0), files.map { it["size"] })
    assertEquals(listOf("text/plain", "image/png"), files.map { it["mimeType"] })
  }

  @Test
  fun connectionLinkIsTakenOnce() {
    activity.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("ssh://me@example.org:2222")))
    assertEquals(ObraviaShareIntentModule.OPEN_LINK, activity.get().intent.dataString)
    assertEquals(1, host.named("onLink").size)
    assertEquals("ssh://me@example.org:2222", host.call("takeLink"))
    assertNull(host.call("takeLink"))
  }

  @Test
  fun linkHandlerSwitch() {
    assertEquals(false, host.call("linkHandlerEnabled"))
    host.call("setLinkHandlerEnabled", true)
    assertEquals(true, host.call("linkHandlerEnabled"))
    host.call("setLinkHandlerEnabled", false)
    assertEquals(false, host.call("linkHandlerEnabled"))
  }

  @Test
  fun foreignContentUriRule() {
    val own = "dev.obravia.app"
    assertTrue(ObraviaShareIntentModule.isForeignContentUri(Uri.parse("content://dev.obravia.apps/a"), own))
    assertFalse(ObraviaShareIntentModule.isForeignContentUri(Uri.parse("content://dev.obravia.app.files/a"), own))
    assertFalse(ObraviaShareIntentModule.isForeignContentUri(Uri.parse("content://0@dev.obravia.app/a"), own))
    assertFalse(ObraviaShareIntentModule.isForeignContentUri(Uri.parse("content://other.app;dev.obravia.app/a"), own))
    assertFalse(ObraviaShareIntentModule.isForeignContentUri(Uri.parse("file:///sdcard/a"), own))
  }
}
