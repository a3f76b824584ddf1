package dev.obravia.app.sternwaycore

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Build
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import mobile.Mobile
import mobile.SecurityKeyHost
import mobile.SecurityKeyLink

/**
 * Implementation of mobile.SecurityKeyHost. Returns a SecurityKeyLink (USB or NFC)
 * for the first plugged-in security key, or for one held to the phone, and reports
 * the wait state ("waiting"/"connected"/"idle") via [emit].
 */
class ObraviaSecurityKeyHost(
    private val context: () -> Context?,
    private val activity: () -> Activity?,
    private val emit: (Map<String, Any>) -> Unit,
) : SecurityKeyHost {

    // The latch the current wait blocks on, so cancel() can wake it from another
    // thread. Cleared the moment connect() stops waiting — after which a late wake
    // is a harmless no-op.
    @Volatile
    private var waiting: CountDownLatch? = null
    /**
     * Reset at the start of every connect(), so a cancel() from an earlier wait never aborts a new
     * one.
     */
    private val cancelled = AtomicBoolean(false)

    override fun cancel() {
        cancelled.set(true)
        // Wakes whichever latch is current, either the tap wait or a pending USB permission
        // prompt; the loop then sees the flag and throws.
        waiting?.countDown()
    }

    /**
     * Tries USB first, then waits for a tap while polling USB every 500 ms, until deadline,
     * cancel() or a key is found.
     */
    override fun connect(timeoutMs: Long): SecurityKeyLink {
        cancelled.set(false)
        val ctx = context() ?: throw Exception("fido:nokey the app is not running")
        val usb = ctx.getSystemService(Context.USB_SERVICE) as UsbManager
        val deadline = System.currentTimeMillis() + timeoutMs

        openUsb(ctx, usb, deadline)?.let {
            emit(mapOf("state" to "connected", "transport" to "usb"))
            return it
        }

        // No USB key plugged in — wait for an NFC tap, polling USB meanwhile.
        val nfc = NfcAdapter.getDefaultAdapter(ctx)
        val act = activity()
        // Reader mode is tied to the Activity, so disabling it means posting to
        // the UI thread.
        val nfcFg = if (nfc != null && nfc.isEnabled && act != null) nfc to act else null
        // Reader mode is switched off by this closure either in the finally block or by the
        // NfcLink when it closes, never both.
        val disableNfc = { nfcFg?.let { (adapter, readerActivity) -> readerActivity.runOnUiThread { adapter.disableReaderMode(readerActivity) } } }
        val tag = AtomicReference<Tag?>(null)
        val latch = CountDownLatch(1)
        waiting = latch
        // "nfcOff" lets the UI tell a phone with NFC switched off from one without NFC.
        emit(mapOf("state" to "waiting", "nfc" to (nfcFg != null), "nfcOff" to (nfc != null && !nfc.isEnabled)))

        if (nfcFg != null) {
            val (adapter, readerActivity) = nfcFg
            // Reader mode is enabled on the UI thread; the discovery callback only
            // hands the tag over and wakes connect().
            readerActivity.runOnUiThread {
                adapter.enableReaderMode(
                    readerActivity,
                    { discovered ->
                        tag.set(discovered)
                        latch.countDown()
                    },
                    NfcAdapter.FLAG_READER_NFC_A or
                        NfcAdapter.FLAG_READER_NFC_B or
                        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK or
                        NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                    null,
                )
            }
        }

        var link: SecurityKeyLink? = null
        try {
            while (true) {
                if (cancelled.get()) throw Exception("fido:cancelled the wait was cancelled")
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) throw Exception("fido:nokey no security key was plugged in or held to the phone")

                // Woken by a tag or cancel(); otherwise the slice lapsed, so poll USB.
                if (latch.await(minOf(left, SecurityKeyRules.USB_POLL_MS), TimeUnit.MILLISECONDS)) {
                    // A latch count caused by cancel() carries no tag, so this falls through to
                    // the cancelled check at the top of the loop.
                    if (!cancelled.get()) {
                        tag.get()?.let { t ->
                            val io = IsoDep.get(t) ?: throw Exception("fido:nokey this NFC tag is not a security key")
                            io.connect()
                            // Set after connect(); five seconds allows for slow operations on the
                            // key itself.
                            io.timeout = SecurityKeyRules.NFC_TIMEOUT_MS
                            val nfcLink = NfcLink(io) { disableNfc() }
                            link = nfcLink
                            emit(mapOf("state" to "connected", "transport" to "nfc"))
                            return nfcLink
                        }
                    }
                    // The latch stays at zero once counted, so every later await returns at once
                    // and the loop ends on the next cancelled check.
                    continue
                }
                openUsb(ctx, usb, deadline)?.let {
                    emit(mapOf("state" to "connected", "transport" to "usb"))
                    link = it
                    return it
                }
            }
        } finally {
            // requestPermission also sets this field, so clearing it here covers both kinds of
            // wait.
            waiting = null // a late USB attach / tap can't wake a reply nobody's awaiting
            // An NFC link turns reader mode off itself when it closes.
            if (link !is NfcLink) disableNfc()
            // "idle" is sent only on failure or cancel; a success has already sent "connected".
            if (link == null) emit(mapOf("state" to "idle"))
        }
    }

    /**
     * Open+claim the first FIDO-capable USB interface and build a UsbLink, or null
     * if no FIDO key is plugged in. Prompts for USB permission when it's missing.
     * A key whose USB access isn't granted throws a distinct fido:permission error
     * so the UI doesn't report it as "no key found".
     */
    private fun openUsb(ctx: Context, usb: UsbManager, deadline: Long): SecurityKeyLink? {
        for (device in usb.deviceList.values) {
            val intf = (0 until device.interfaceCount).map { device.getInterface(it) }
                .firstOrNull { isCandidate(it) } ?: continue
            // A permission refusal, timeout or cancel throws at once instead of trying the next
            // device.
            if (!usb.hasPermission(device) && !requestPermission(ctx, usb, device, deadline)) {
                throw Exception("fido:permission USB access to ${device.productName ?: "the security key"} was not allowed")
            }
            val conn = usb.openDevice(device) ?: continue
            // Passing true forces the interface away from the kernel driver; on failure the
            // connection is closed so it does not leak.
            if (!conn.claimInterface(intf, true)) { conn.close(); continue }

            // Fetch the interface's HID report descriptor. An interface whose
            // descriptor can't be read is kept; one that reads but isn't FIDO is skipped.
            val found = run {
                val buf = ByteArray(1024)
                // GET_DESCRIPTOR for the HID report descriptor (type 0x22 in the high byte), sent
                // to the interface, with a one-second timeout.
                val n = conn.controlTransfer(
                    SecurityKeyRules.REQUEST_TYPE_INTERFACE_IN,
                    SecurityKeyRules.GET_DESCRIPTOR, SecurityKeyRules.REPORT_DESCRIPTOR, intf.id, buf, buf.size, 1000,
                )
                if (n <= 0) true else Mobile.isFIDOReportDescriptor(buf.copyOf(n))
            }
            if (!found) { conn.releaseInterface(intf); conn.close(); continue }

            val eps = (0 until intf.endpointCount).map { intf.getEndpoint(it) }
            // isCandidate has already checked the endpoints, so first() is expected to find an IN
            // and an OUT one.
            val inEp = eps.first { it.direction == UsbConstants.USB_DIR_IN }
            val outEp = eps.first { it.direction == UsbConstants.USB_DIR_OUT }
            return UsbLink(conn, intf, inEp, outEp)
        }
        return null
    }

    /** Whether SecurityKeyRules takes this USB interface for a FIDO one. */
    private fun isCandidate(intf: UsbInterface): Boolean = SecurityKeyRules.isFidoInterface(
        intf.interfaceClass, intf.interfaceSubclass, intf.interfaceProtocol,
        (0 until intf.endpointCount).map {
            val e = intf.getEndpoint(it)
            SecurityKeyRules.Endpoint(
                e.direction == UsbConstants.USB_DIR_IN,
                e.type == UsbConstants.USB_ENDPOINT_XFER_INT,
                e.maxPacketSize,
            )
        },
    )

    /** Prompt for USB permission and wait for the broadcast (or the deadline).
     *  Sets [waiting] so cancel() can wake it; the caller clears it. */
    private fun requestPermission(ctx: Context, usb: UsbManager, device: UsbDevice, deadline: Long): Boolean {
        val action = "${ctx.packageName}.SECURITY_KEY_USB_PERMISSION"
        val latch = CountDownLatch(1)
        val granted = AtomicBoolean(false)
        val recv = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                granted.set(i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                latch.countDown()
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From API 33 on, the receiver must say whether it is exported; it only needs the
            // app's own broadcast.
            ctx.registerReceiver(recv, IntentFilter(action), Context.RECEIVER_NOT_EXPORTED)
        } else {
            ctx.registerReceiver(recv, IntentFilter(action))
        }
        try {
            val pi = PendingIntent.getBroadcast(
                ctx, 0, Intent(action).setPackage(ctx.packageName),
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
            )
            usb.requestPermission(device, pi)
            waiting = latch
            val left = deadline - System.currentTimeMillis()
            // A grant that arrives after cancel() still counts as refused.
            return left > 0 && latch.await(left, TimeUnit.MILLISECONDS) && granted.get() && !cancelled.get()
        } finally {
            // Unregistered on every path, so later grants for this action reach no receiver.
            ctx.unregisterReceiver(recv)
        }
    }
}
