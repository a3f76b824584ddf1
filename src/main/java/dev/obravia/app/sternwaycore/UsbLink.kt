package dev.obravia.app.sternwaycore

import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import mobile.SecurityKeyLink

/**
 * SecurityKeyLink over a claimed USB HID interface: writes output reports to the
 * OUT endpoint, and reads 64-byte input reports from the IN endpoint within the
 * (clamped) timeout the caller passes.
 */
class UsbLink(
    private val conn: UsbDeviceConnection,
    private val intf: UsbInterface,
    private val input: UsbEndpoint,
    private val output: UsbEndpoint,
) : SecurityKeyLink {

    override fun transport(): String = "usb"

    override fun writeReport(report: ByteArray) {
        // A negative count means the transfer failed, which is treated as the key being unplugged.
        if (conn.bulkTransfer(output, report, report.size, 1000) < 0)
            throw Exception("fido:nokey the USB security key was unplugged")
    }

    override fun readReport(timeoutMs: Long): ByteArray {
        // FIDO HID input reports are 64 bytes long; what a short or failed read means is decided
        // by readResult.
        val buf = ByteArray(SecurityKeyRules.REPORT_SIZE)
        return SecurityKeyRules.readResult(
            conn.bulkTransfer(input, buf, buf.size, SecurityKeyRules.clampTimeout(timeoutMs)),
            buf,
        )
    }

    /**
     * An NFC link carries APDUs; a USB link only ever carries HID reports.
     */
    override fun transceive(apdu: ByteArray): ByteArray =
        throw Exception("a USB security key takes HID reports, not APDUs")

    override fun close() {
        conn.releaseInterface(intf)
        conn.close()
    }
}
