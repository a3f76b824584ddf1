package dev.obravia.app.sternwaycore

/**
 * The rules of the security-key transport: which USB interface is a FIDO key, how reads and timeouts
 * are bounded, and the prefixes of security-key errors.
 */
internal object SecurityKeyRules {
    /**
     * USB class 3 is HID. But many USB HID devices are not security keys, so the class code alone is
     * not a FIDO key.
     *
     * CTAPHID is what sets a FIDO device apart: a 64-byte interrupt endpoint in each direction. So the
     * interface has to be HID with subclass 0 and protocol 0, and have both of those endpoints.
     */
    fun isFidoInterface(
        interfaceClass: Int,
        subclass: Int,
        protocol: Int,
        endpoints: List<Endpoint>,
    ): Boolean {
        // Only HID with subclass 0 and protocol 0 passes; boot keyboards and mice use other values
        // and are rejected here.
        if (interfaceClass != HID_CLASS || subclass != 0 || protocol != 0) return false
        if (endpoints.isEmpty()) return false

        // Both checks need maxPacketSize of exactly 64, so an endpoint with 8 or 32 bytes is not a
        // report route.
        val hasReportRoute = endpoints.any {
            it.directionIn && it.interrupt && it.maxPacketSize == REPORT_SIZE
        }
        if (!hasReportRoute) return false

        // The interrupt-OUT endpoint has to be there as well.
        return endpoints.any { !it.directionIn && it.interrupt && it.maxPacketSize == REPORT_SIZE }
    }

    data class Endpoint(val directionIn: Boolean, val interrupt: Boolean, val maxPacketSize: Int)

    /**
     * `UsbDeviceConnection.controlTransfer` reports what it moved, and a short read is not the same
     * thing as nothing having happened: returning the whole 64-byte buffer would pad a response out
     * with zeroes.
     */
    fun readResult(count: Int, buf: ByteArray): ByteArray =
        if (count <= 0) ByteArray(0) else buf.copyOf(count)

    /** The USB HID control request values used to read the report descriptor. */
    const val GET_DESCRIPTOR = 0x06
    /**
     * 0x81 means device-to-host (0x80), standard type, recipient interface (0x01).
     */
    const val REQUEST_TYPE_INTERFACE_IN = 0x81 // standard request, device-to-host, addressed to the interface
    /**
     * The high byte 0x22 is the descriptor type and the low byte 0x00 is the index.
     */
    const val REPORT_DESCRIPTOR = 0x2200        // 0x22 "report" descriptor, index 0

    const val HID_CLASS = 3
    const val REPORT_SIZE = 64

    /** One CTAPHID poll: bounds how long a stopped request waits for the next check. */
    const val USB_POLL_MS = 500L

    /**
     * Only NFC-A and NFC-B are polled; the NDEF check is skipped since a key carries no NDEF
     * message.
     */
    const val READER_FLAGS = android.nfc.NfcAdapter.FLAG_READER_NFC_A or
        android.nfc.NfcAdapter.FLAG_READER_NFC_B or
        android.nfc.NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS or
        android.nfc.NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK

    /** Timeout for the ISO-DEP connection, in milliseconds. */
    const val NFC_TIMEOUT_MS = 5000

    /** Prefixes of security-key errors. */
    const val NO_KEY = "fido:nokey"
    /**
     * Each prefix starts an error message, as NfcLink does with NO_KEY, so a reader can sort
     * errors by prefix.
     */
    const val CANCELLED = "fido:cancelled"
    const val PERMISSION = "fido:permission"

    /** Keeps a request timeout between 1 ms and 60 s. */
    fun clampTimeout(ms: Long): Int = ms.coerceIn(1L, 60_000).toInt()
}
