/*
 * The terminal-input module is loaded with an activity, and OtherAppFiles serves another app's
 * files. Clipboard and keyboard images therefore arrive through a content URI whose declared type,
 * JPEG, differs from its bytes, which are PNG. The tests expect the reported mime to follow the
 * declaration, while the stored file's extension follows the bytes.
 */
package dev.obravia.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputContentInfo
import dev.obravia.app.sternwayterminalinput.ClipboardImage
import dev.obravia.app.sternwayterminalinput.ObraviaTerminalInputModule
import dev.obravia.app.sternwayterminalinput.TerminalInputView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ClipboardTest {
  private val app = RuntimeEnvironment.getApplication()
  private val clipboard = app.getSystemService(ClipboardManager::class.java)!!
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val host = Host(ObraviaTerminalInputModule(), activity)

  // A PNG that another app names as a JPEG.
  private val png = byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A, 0, 0, 0, 0x0D)

  /**
   * The provider is registered again for each test instance. The files map lives in the companion,
   * so the same entry is simply set again.
   */
  init {
    Robolectric.setupContentProvider(OtherAppFiles::class.java, OtherAppFiles.AUTHORITY)
    OtherAppFiles.files["photo.jpg"] = "image/jpeg" to png
  }

  @Test
  fun clipboardImageIsFoundAndStored() {
    // The description claims image/jpeg, the first item is text and the second item is the image
    // URI. clipboardImage is expected to pair that mime with the first item's text.
    val clip = ClipData("shot", arrayOf("image/jpeg"), ClipData.Item("see this"))
    clipboard.setPrimaryClip(clip.apply { addItem(ClipData.Item(OtherAppFiles.uri("photo.jpg"))) })
    assertEquals(mapOf("mime" to "image/jpeg", "text" to "see this"), host.call("clipboardImage"))
    val stored = host.call("readClipboardImage") as Map<*, *>
    // The extension comes from the bytes, not from the JPEG type the clip declares.
    assertEquals(".png", stored["extension"])
    assertTrue((stored["path"] as String).startsWith(app.cacheDir.path))
    assertArrayEquals(png, File(stored["path"] as String).readBytes())
    val report = host.call("clipboardReport") as String
    // The report is passed as the assertion message, so a failure prints it whole.
    assertTrue(report, report.contains("clip: 2 item(s)") && report.contains("the app's reading: an image (image/jpeg) from content://other.app.files"))

    clipboard.setPrimaryClip(ClipData.newPlainText("", "just text"))
    // A plain-text clip carries no image, so the result is null.
    assertNull(host.call("clipboardImage"))
  }

  @Test
  fun sensitiveCopyIsMarked() {
    assertEquals(true, host.call("copySensitive", "hunter2"))
    // The copy sets ClipDescription.EXTRA_IS_SENSITIVE in the clip description's extras.
    assertEquals(true, clipboard.primaryClip!!.description.extras.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE))
  }

  @Test
  fun keyboardImageBecomesContentOp() {
    val view = host.module.createView(TerminalInputView::class).also { activity.setContentView(it) }
    val connection = view.onCreateInputConnection(EditorInfo())!!
    connection.commitContent(InputContentInfo(OtherAppFiles.uri("photo.jpg"), ClipDescription("photo", arrayOf("image/jpeg"))), 0, null)
    // The content is expected to be read on another thread and its event posted to the main
    // looper. The loop sleeps in real time and drains the looper until an event arrives or 5 s
    // pass.
    val deadline = System.currentTimeMillis() + 5000
    while (host.events.isEmpty() && System.currentTimeMillis() < deadline) {
      Thread.sleep(20)
      shadowOf(Looper.getMainLooper()).idle()
    }
    val op = host.named("onIme").single()!!
    assertEquals(listOf("content", ".png"), listOf(op["op"], op["extension"]))
  }

  @Test
  fun imageKindBySignature() {
    // ISO-8859-1 maps each character from U+0000 to U+00FF to one byte of the same value, so each
    // string spells its header bytes exactly.
    fun kind(head: String) = ClipboardImage.kind(head.toByteArray(Charsets.ISO_8859_1))
    assertEquals("png", ClipboardImage.kind(png))
    assertEquals("jpeg", kind("\u00FF\u00D8\u00FF\u00E0"))
    assertEquals("gif", kind("GIF89a"))
    assertEquals("webp", kind("RIFF\u0000\u0000\u0000\u0000WEBP"))
    assertEquals("heic", kind("\u0000\u0000\u0000\u0018ftypheic"))
    assertEquals("avif", kind("\u0000\u0000\u0000\u0018ftypavif"))
    assertEquals("bmp", kind("BM"))
    // A two-byte start of the PNG header is too short to match, so the result is null.
    assertNull(kind("\u0089P"))
    assertNull(kind("RIFF\u0000\u0000\u0000\u0000WAVE"))
    // An ftyp box with a brand other than heic or avif is expected to give null.
    assertNull(kind("\u0000\u0000\u0000\u0018ftypmp42"))
  }
}
