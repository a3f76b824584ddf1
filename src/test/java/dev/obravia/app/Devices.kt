/*
 * Holds three fakes for device and file tests. Two are shadows fed from queues in their companion
 * objects, which a test fills before acting and the shadow drains as calls come in. The third is a
 * content provider that serves an in-memory map of another app's files by their last path segment.
 */
package dev.obravia.app

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.nfc.TagLostException
import android.net.Uri
import android.nfc.tech.IsoDep
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowIsoDep
import org.robolectric.shadows.ShadowUsbDeviceConnection

/** A plugged-in USB key whose HID report descriptor declares the FIDO usage page. */
@Implements(UsbDeviceConnection::class)
class FidoKeyConnection : ShadowUsbDeviceConnection() {
  @Implementation
  override fun controlTransfer(requestType: Int, request: Int, value: Int, index: Int, buffer: ByteArray, length: Int, timeout: Int): Int {
    // Keeps the most recent instance, so a test can read what was written through it.
    last = this
    // Every control transfer answers with the descriptor, written from the start of the buffer
    // whatever the request. The return value is its byte count.
    DESCRIPTOR.copyInto(buffer)
    return DESCRIPTOR.size
  }

  // Reads take the queued input reports; writes go to the outgoing data.
  @Implementation
  override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
    // Writes go to Robolectric's shadow, which keeps the outgoing data.
    if (endpoint.direction == UsbConstants.USB_DIR_OUT) return super.bulkTransfer(endpoint, buffer, length, timeout)
    // With no queued report the read fails with -1, the failure value of bulkTransfer.
    val report = incoming.removeFirstOrNull() ?: return -1
    // copyInto returns the buffer, so let turns the result into the report's length.
    return report.copyInto(buffer).let { report.size }
  }

  companion object {
    val incoming = ArrayDeque<ByteArray>()
    val DESCRIPTOR = byteArrayOf(0x06, 0xD0.toByte(), 0xF1.toByte(), 0x09, 0x01, 0xA1.toByte(), 0x01, 0xC0.toByte())
    lateinit var last: FidoKeyConnection
  }
}

/** A key held to the phone: it answers the queued responses, then is taken away. */
@Implements(IsoDep::class)
class HeldKey : ShadowIsoDep() {
  @Implementation
  override fun transceive(data: ByteArray): ByteArray = responses.removeFirstOrNull() ?: throw TagLostException()

  companion object {
    val responses = ArrayDeque<ByteArray>()
  }
}

/** Another app's files, at content://other.app.files/<name>: name and size by query, type, and bytes. */
class OtherAppFiles : ContentProvider() {
  override fun onCreate() = true

  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply {
      // An unknown name leaves the cursor empty. A known one gives one row with its name and byte
      // count.
      files[uri.lastPathSegment]?.let { addRow(arrayOf<Any?>(uri.lastPathSegment, it.second.size)) }
    }

  /**
   * An unknown name has no type, so the result is null.
   */
  override fun getType(uri: Uri) = files[uri.lastPathSegment]?.first

  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
    // getValue throws for an unknown name. The bytes are copied to a temporary file, which is
    // opened read-only.
    val file = File.createTempFile("shared", null).apply { writeBytes(files.getValue(uri.lastPathSegment!!).second) }
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
  }

  override fun insert(uri: Uri, values: ContentValues?): Uri? = null
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

  companion object {
    const val AUTHORITY = "other.app.files"
    /** Name to type and bytes. */
    val files = mutableMapOf<String, Pair<String, ByteArray>>()
    fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/$name")
  }
}
