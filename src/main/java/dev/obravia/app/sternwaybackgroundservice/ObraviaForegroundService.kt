package dev.obravia.app.sternwaybackgroundservice

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import androidx.core.app.NotificationCompat

/**
 * Keeps the app's connections alive in the background: one ongoing notification with its actions,
 * and the wake and Wi-Fi locks that the start asked for. Started and stopped by
 * [ObraviaBackgroundServiceModule], which hears the notification's actions and the service's own
 * end through the action listener.
 */
class ObraviaForegroundService : Service() {
  private var wakeLock: PowerManager.WakeLock? = null
  private var wifiLock: WifiManager.WifiLock? = null

  // The last start, kept to repost the notification after the wake lock is let go.
  private var start = Intent()

  /**
   * Main-looper handler for the disconnect timer; reusing one Runnable lets a later start or
   * onDestroy cancel it.
   */
  private val handler = Handler(Looper.getMainLooper())
  private val disconnectLater = Runnable { report(ACTION_DISCONNECT) }

  override fun onBind(intent: Intent?): IBinder? = null

  /**
   * An intent carrying EXTRA_ACTION is a notification tap: it is reported and changes nothing
   * else. Any other start, even a null one, applies the last start's settings.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val action = intent?.getStringExtra(EXTRA_ACTION)
    if (action != null) {
      if (action == ACTION_WAKE_LOCK) {
        // Lets the wake lock go but leaves the Wi-Fi lock as it is; the repost then drops the
        // wake-lock action.
        holdLocks(wake = false, wifi = wifiLock != null)
        post()
      }
      report(action)
      return START_NOT_STICKY
    }
    startPending = false
    running = true
    // A null intent reuses the previous start.
    start = intent ?: start
    // Both locks are held unless the start says false.
    holdLocks(start.getBooleanExtra("wakeLock", true), start.getBooleanExtra("wifiLock", true))
    post()
    // Each start replaces the timer, and 0 or less sets none. For example, 60000 reports a
    // disconnect one minute later.
    handler.removeCallbacks(disconnectLater)
    val disconnectAfterMs = start.getLongExtra("disconnectAfterMs", 0L)
    if (disconnectAfterMs > 0) handler.postDelayed(disconnectLater, disconnectAfterMs)
    return START_NOT_STICKY
  }

  /**
   * The locks are let go before "stopped" is reported, and running is false, so noteStop returns
   * false afterwards.
   */
  override fun onDestroy() {
    handler.removeCallbacks(disconnectLater)
    holdLocks(wake = false, wifi = false)
    running = false
    super.onDestroy()
    report("stopped")
  }

  /**
   * A lock is taken only when wanted and not yet held, and is released and dropped when not
   * wanted. Neither lock is reference counted, so one release frees it.
   */
  private fun holdLocks(wake: Boolean, wifi: Boolean) {
    if (wake && wakeLock == null) {
      val power = getSystemService(Context.POWER_SERVICE) as PowerManager
      wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "obravia:background").apply {
        setReferenceCounted(false)
        acquire()
      }
    } else if (!wake) {
      wakeLock?.takeIf { it.isHeld }?.release()
      wakeLock = null
    }
    if (wifi && wifiLock == null) {
      val wifiManager = applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
      @Suppress("DEPRECATION")
      wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "obravia:background").apply {
        setReferenceCounted(false)
        acquire()
      }
    } else if (!wifi) {
      wifiLock?.takeIf { it.isHeld }?.release()
      wifiLock = null
    }
  }

  // Goes to the foreground with the notification that the last start describes.
  private fun post() {
    val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Channels exist only from Android O; creating one again with the same id is allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val name = getString(resources.getIdentifier("obravia_foreground_channel_name", "string", packageName))
      manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW))
    }
    // getIdentifier gives 0 when there is no such drawable, and the app icon is used then.
    val smallIcon = resources.getIdentifier("obravia_notification", "drawable", packageName)
      .takeIf { it != 0 } ?: applicationInfo.icon
    val lines = NotificationCompat.InboxStyle()
    start.getStringArrayExtra("labels")?.forEach { lines.addLine(it) }
    val builder = NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(smallIcon)
      .setContentTitle(start.getStringExtra("title"))
      .setContentText(start.getStringExtra("text"))
      .setStyle(lines)
      .setOngoing(true)
      .setContentIntent(
        packageManager.getLaunchIntentForPackage(packageName)?.let {
          // A tap opens the app's launch intent; FLAG_IMMUTABLE is required from Android 12.
          PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        }
      )
      .addAction(0, start.getStringExtra("disconnectLabel"), actionIntent(ACTION_DISCONNECT))
    // Offered only while the wake lock is held.
    if (wakeLock != null) builder.addAction(0, start.getStringExtra("wakeLockLabel"), actionIntent(ACTION_WAKE_LOCK))
    // The same id each time, so a repost replaces the notification.
    startForeground(NOTIFICATION_ID, builder.build())
  }

  // An action's tap comes back to this service with its id.
  private fun actionIntent(action: String): PendingIntent = PendingIntent.getService(
    this,
    action.hashCode(),
    Intent(this, ObraviaForegroundService::class.java).putExtra(EXTRA_ACTION, action),
    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
  )

  companion object {
    private const val CHANNEL_ID = "obravia-foreground"
    private const val NOTIFICATION_ID = 1
    private const val EXTRA_ACTION = "action"
    // The action ids give distinct request codes by hashCode. PendingIntents that differ only in
    // extras would otherwise be one, and the second would overwrite the first.
    private const val ACTION_DISCONNECT = "disconnect"
    private const val ACTION_WAKE_LOCK = "wakeLock"

    // Shared with the module through the companion and touched from different threads, hence
    // volatile.
    @Volatile private var listener: ((String) -> Unit)? = null
    @Volatile private var startPending = false
    @Volatile private var running = false

    // With no listener set, the action is dropped.
    private fun report(actionId: String) {
      listener?.invoke(actionId)
    }

    fun setActionListener(listener: ((String) -> Unit)?) {
      this.listener = listener
    }

    /** Marks a start as asked for, before the OS has delivered it. */
    fun noteStart() {
      startPending = true
    }

    fun setStartPending(pending: Boolean) {
      startPending = pending
    }

    /** Whether there is a service to stop: a start asked for, or one running. Clears the pending mark. */
    fun noteStop(): Boolean {
      // True while a start is asked for but not yet delivered, or while the service runs. False
      // after onDestroy when no new start was asked for.
      val stop = startPending || running
      startPending = false
      return stop
    }
  }
}
