package dev.obravia.app

import android.content.pm.PackageManager
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import dev.obravia.app.sternwaycore.ObraviaCoreModule
import dev.obravia.app.sternwaycore.SecurityKeyRules
import dev.obravia.app.sternwaycore.SecurityKeyRules.Endpoint
import mobile.Mobile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecurityKeyTest {
  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val host = Host(ObraviaCoreModule(), activity)
  private val keys = Mobile.securityKeyHost()

  private fun plug(subclass: Int, protocol: Int, permitted: Boolean) {
    val hid = UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, subclass, protocol)
    hid.setEndpoints(arrayOf(UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 5), UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 5)))
    val configuration = UsbConfiguration(1, "", 0, 0).apply { setInterfaces(arrayOf(hid)) }
    val device = UsbDevice.Builder("/dev/bus/usb/001/00$subclass", 0x1050, 0x0407, 0, 0, 0, "Maker", "Key", "1", arrayOf(configuration), null, false, false, false, false, false).build(android.hardware.usb.IUsbSerialReader.Default())
    shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, permitted)
  }

  private fun states() = host.named("onSecurityKey").map { it!!["state"] }

  private fun failure(timeoutMs: Long) = runCatching { keys.connect(timeoutMs) }.exceptionOrNull()!!.message!!

  // Runs on another thread once the main thread, waiting for a key, is ready for it.
  private fun meanwhile(ready: () -> Boolean, block: () -> Unit) = Thread { while (!ready()) Thread.sleep(10); block() }.start()

  @Test
  fun usbKeyGivesLinkThatMovesReports() {
    plug(subclass = 0, protocol = 0, permitted = true)
    val link = keys.connect(1000)
    assertEquals("usb", link.transport())
    link.writeReport(byteArrayOf(1, 2, 3))
    val sent = ByteArray(3).also { FidoKeyConnection.last.readOutgoingData(it) }
    assertArrayEquals(byteArrayOf(1, 2, 3), sent)
    FidoKeyConnection.incoming += byteArrayOf(9, 8)
    assertArrayEquals(byteArrayOf(9, 8), link.readReport(100))
    assertEquals(listOf(mapOf("state" to "connected", "transport" to "usb")), host.named("onSecurityKey"))
  }

  @Test
  fun heldKeyGivesNfcLinkUntilTakenAway() {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
    val nfc = NfcAdapter.getDefaultAdapter(app)
    shadowOf(nfc).setEnabled(true)
    val tag = Tag.createMockTag(byteArrayOf(1), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0)
    meanwhile({ shadowOf(nfc).isInReaderMode }) { shadowOf(nfc).dispatchTagDiscovered(tag) }
    val link = keys.connect(5000)
    assertEquals("nfc", link.transport())
    HeldKey.responses += byteArrayOf(0x90.toByte(), 0)
    assertArrayEquals(byteArrayOf(0x90.toByte(), 0), link.transceive(byteArrayOf(0, 0xA4.toByte(), 4, 0)))
    assertTrue(runCatching { link.transceive(byteArrayOf(0)) }.exceptionOrNull()!!.message!!.startsWith("fido:nokey"))
    assertEquals(listOf("waiting", "connected"), states())
  }

  @Test
  fun waitEndsWithoutKeyOnDeadlineCancelOrRefusal() {
    plug(subclass = 1, protocol = 1, permitted = true) // a keyboard, passed over
    assertTrue(failure(300).startsWith("fido:nokey"))
    assertEquals(listOf("waiting", "idle"), states())

    val seen = host.events.size
    meanwhile({ host.events.size > seen }) { host.call("cancelSecurityKey") }
    assertTrue(failure(5000).startsWith("fido:cancelled"))

    plug(subclass = 0, protocol = 0, permitted = false)
    assertTrue(failure(300).startsWith("fido:permission"))
  }

  @Test
  fun securityKeyRules() {
    val report = listOf(Endpoint(true, true, 64), Endpoint(false, true, 64))
    assertTrue(SecurityKeyRules.isFidoInterface(3, 0, 0, report))
    assertFalse(SecurityKeyRules.isFidoInterface(3, 1, 1, report))
    assertFalse(SecurityKeyRules.isFidoInterface(3, 0, 0, listOf(Endpoint(true, true, 64))))
    assertFalse(SecurityKeyRules.isFidoInterface(3, 0, 0, listOf(Endpoint(true, true, 8), Endpoint(false, true, 8))))
    assertArrayEquals(byteArrayOf(1, 2), SecurityKeyRules.readResult(2, byteArrayOf(1, 2, 0, 0)))
    assertEquals(0, SecurityKeyRules.readResult(-1, ByteArray(64)).size)
    assertEquals(1, SecurityKeyRules.clampTimeout(-5))
    assertEquals(60_000, SecurityKeyRules.clampTimeout(600_000))
  }
}
