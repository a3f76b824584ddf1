package dev.obravia.app.sternwaycore

import android.nfc.TagLostException
import android.nfc.tech.IsoDep

import mobile.SecurityKeyLink

/**
 * A [SecurityKeyLink] over the ISO-DEP (APDU) end of a tag reader session. Only [transceive] is real
 * on NFC: the HID-report ends throw, because an NFC security key takes APDUs and not HID reports.
 */
internal class NfcLink(private val iso: IsoDep, private val onClose: () -> Unit) : SecurityKeyLink {
    override fun transport() = "nfc"

    override fun writeReport(report: ByteArray): Unit =
        throw Exception("an NFC security key takes APDUs, not HID reports")

    override fun readReport(timeoutMs: Long): ByteArray =
        throw Exception("an NFC security key takes APDUs, not HID reports")

    /**
     * A lost tag becomes an error with the NO_KEY prefix, so it reads as a missing key and not as
     * a failed request.
     */
    override fun transceive(apdu: ByteArray): ByteArray = try {
        iso.transceive(apdu)!!
    } catch (e: TagLostException) {
        throw Exception("${SecurityKeyRules.NO_KEY} the security key moved away from the phone; hold it still until Obravia is done")
    }

    /**
     * onClose runs even when closing the tag throws, so the session is always released.
     */
    override fun close() {
        try {
            iso.close()
        } finally {
            onClose()
        }
    }
}
