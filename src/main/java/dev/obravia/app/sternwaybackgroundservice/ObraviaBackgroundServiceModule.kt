package dev.obravia.app.sternwaybackgroundservice

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * The JS face of [ObraviaForegroundService]. It starts and stops the service, relays the
 * notification's actions as `onAction`, and reports `onWake` and `onNetworkChange`.
 */
class ObraviaBackgroundServiceModule : Module() {

    /**
     * One pending wake at a time: [wake] is removed before every new post, so only the latest
     * request runs.
     */
    private val wakeHandler = Handler(Looper.getMainLooper())
    /**
     * Posted on the main looper, so onWake is sent from the main thread.
     */
    private val wake = Runnable { sendEvent("onWake", mapOf()) }

    /**
     * The last network signature seen, or null until one has been. The first signature is only
     * recorded, never reported.
     */
    private var lastNetwork: String? = null

    /** Kept so the callback can be unregistered when the module goes away. */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Called whenever the phone's network may have changed. Reports a change only from one known
     * signature to another — see [lastNetwork].
     */
    private fun noteNetwork(signature: String) {
        val previous = lastNetwork
        lastNetwork = signature
        // A null previous means this is the first signature, which only seeds lastNetwork. Repeats
        // of the same signature stay silent.
        if (previous != null && previous != signature) {
            sendEvent("onNetworkChange", mapOf())
        }
    }

    /**
     * Start watching which network is the default.
     *
     * The signature is the network, its interface name and its sorted addresses, so an address
     * change reads as a change even when the network object stays the same.
     */
    private fun watchNetwork() {
        val context = appContext.reactContext ?: return
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return
        val callback =
                object : ConnectivityManager.NetworkCallback() {
                    override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) {
                        // Sorting makes the signature independent of the order the OS lists
                        // addresses in, so a reordering alone never reads as a change.
                        val addresses =
                                lp.linkAddresses.map { it.toString() }.sorted().joinToString(",")
                        noteNetwork("$network|${lp.interfaceName}|$addresses")
                    }

                    override fun onLost(network: Network) {
                        // Losing the default network reports as a change from any known signature
                        // to "none"; a later link brings a second change back.
                        noteNetwork("none")
                    }
                }
        try {
            manager.registerDefaultNetworkCallback(callback)
            // Stored only after registration succeeds, so unwatchNetwork never unregisters a
            // callback the OS never accepted.
            networkCallback = callback
        } catch (e: Exception) {
            Log.w(TAG, "could not watch the network", e)
        }
    }

    /** Stop watching. Called from OnDestroy: the callback must not outlive the module it reports from. */
    private fun unwatchNetwork() {
        val callback = networkCallback ?: return
        // Cleared before the context lookups, so a second call, or one with no context, never
        // unregisters twice.
        networkCallback = null
        val context = appContext.reactContext ?: return
        val manager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                        ?: return
        try {
            manager.unregisterNetworkCallback(callback)
        } catch (e: Exception) {
            Log.w(TAG, "could not stop watching the network", e)
        }
    }

    override fun definition() =
            ModuleDefinition {
                Name("ObraviaBackgroundService")

                Events("onAction", "onWake", "onNetworkChange")

                OnCreate {
                    ObraviaForegroundService.setActionListener { actionId ->
                        sendEvent("onAction", mapOf("actionId" to actionId))
                    }
                    // Watch the network for as long as the module is alive.
                    watchNetwork()
                }

                OnDestroy {
                    // Cancel a pending wake as well, so it is not delivered after the module is gone.
                    ObraviaForegroundService.setActionListener(null)
                    // Same Runnable instance as in wakeAfter, which is why removeCallbacks can
                    // find it.
                    wakeHandler.removeCallbacks(wake)
                    unwatchNetwork()
                }

                /**
                 * Deliver [onWake] after [afterMs] milliseconds, or cancel a pending one with a
                 * negative value. Replaces any pending wake: only the next one matters.
                 */
                Function("wakeAfter") { afterMs: Double ->
                    wakeHandler.removeCallbacks(wake)
                    // Negative values only cancel; zero still posts, delivering onWake on the next
                    // main-loop pass.
                    if (afterMs >= 0) {
                        // Fractional milliseconds are truncated, so 1500.9 waits 1500 ms.
                        wakeHandler.postDelayed(wake, afterMs.toLong())
                    }
                }

                OnActivityEntersBackground {
                }
                OnActivityEntersForeground {
                }

                /**
                 * Start (or replace) the foreground service with the given config. Returns
                 * whether it was handed to the OS: a device that refuses to run a foreground
                 * service while the app sits in the background throws, and "the phone may
                 * sleep now" has to stay readable as false there — a quiet true would read as
                 * protection it did not provide.
                 */
                Function("start") { config: Map<String, Any?> ->
                    val context = appContext.reactContext ?: return@Function false
                    val intent =
                            Intent(context, ObraviaForegroundService::class.java)
                                    .putExtra("title", config["title"] as? String ?: "Obravia")
                                    .putExtra("text", config["text"] as? String ?: "")
                                    .putExtra(
                                            "labels",
                                            (config["labels"] as? List<*>)?.filterIsInstance<String>()?.toTypedArray()
                                                    ?: emptyArray<String>()
                                    )
                                    .putExtra("wakeLock", config["wakeLock"] as? Boolean ?: true)
                                    .putExtra("wifiLock", config["wifiLock"] as? Boolean ?: true)
                                    .putExtra(
                                            "disconnectLabel",
                                            config["disconnectLabel"] as? String ?: "Disconnect all"
                                    )
                                    .putExtra(
                                            "wakeLockLabel",
                                            config["wakeLockLabel"] as? String ?: "Release wake lock"
                                    )
                                    .putExtra(
                                            "disconnectAfterMs",
                                            (config["disconnectAfterMs"] as? Number)?.toLong() ?: 0L
                                    )
                    // Before the start call: the service must not miss having been asked to run,
                    // whatever order the OS delivers its callbacks in. Reverted if the start
                    // fails — no service, nothing to stop.
                    ObraviaForegroundService.noteStart()
                    // Returns true once the OS accepts the start request; the service itself may
                    // still fail later. Any exception, including the OS refusing a background
                    // start, yields false so JS never reads a quiet true.
                    return@Function try {
                        context.startForegroundService(intent)
                        true
                    } catch (e: Exception) {
                        Log.w(TAG, "could not start the foreground service", e)
                        // Undoes noteStart above, so a later stop sees no pending start and does
                        // not try to stop a service that was never handed to the OS.
                        ObraviaForegroundService.setStartPending(false)
                        false
                    }
                }

                Function("stop") {
                    // The service reports its own death; only its death closes the JS session.
                    if (ObraviaForegroundService.noteStop()) {
                        val context = appContext.reactContext
                        context?.stopService(
                                Intent(context, ObraviaForegroundService::class.java)
                        )
                    }
                }

                /** True when the OS does not apply battery optimizations to this app. */
                Function("isIgnoringBatteryOptimizations") {
                    val context = appContext.reactContext ?: return@Function false
                    // Unchecked cast: this assumes the system always returns a PowerManager for
                    // POWER_SERVICE.
                    val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                    pm.isIgnoringBatteryOptimizations(context.packageName)
                }

                /**
                 * Opens the system's own exemption prompt for THIS app. If no activity handles
                 * it, the plain settings list is the fallback.
                 */
                Function("requestIgnoreBatteryOptimizations") {
                    val context = appContext.reactContext ?: return@Function null
                    val activity = appContext.currentActivity
                    // From the current activity when there is one, otherwise as a new task.
                    val open: (Intent) -> Unit = { intent ->
                        if (activity != null) {
                            activity.startActivity(intent)
                        } else {
                            // Starting an activity from a non-activity context requires
                            // FLAG_ACTIVITY_NEW_TASK.
                            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }
                    try {
                        open(
                                Intent(
                                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                        Uri.parse("package:${context.packageName}")
                                )
                        )
                    } catch (e: ActivityNotFoundException) {
                        // Only ActivityNotFoundException triggers the fallback. If the fallback
                        // also has no handler, that exception propagates to JS.
                        open(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                    }
                    null
                }

                /** Whether the app may post notifications; true when there is no context to ask. */
                Function("areNotificationsEnabled") {
                    // With no context there is nothing to check, so this reports enabled rather
                    // than blocking the caller.
                    val context = appContext.reactContext ?: return@Function true
                    NotificationManagerCompat.from(context).areNotificationsEnabled()
                }
            }

    private companion object {
        private const val TAG = "ObraviaBackgroundSvc"
    }
}
