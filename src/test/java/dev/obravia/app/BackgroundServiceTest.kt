/*
 * Each start goes through the module by name and is then delivered to a real
 * ObraviaForegroundService through Robolectric's controller, so the notification, the locks and
 * the action round trip can be read straight off the service. Events the module sends land in
 * Host's list, which actionIds reads in the order they were sent. Delayed work runs only when the
 * test advances the main looper's clock, so timers are stepped through with idleFor.
 */
package dev.obravia.app

import android.app.Activity
import android.content.ComponentName
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationCompat
import dev.obravia.app.sternwaybackgroundservice.ObraviaBackgroundServiceModule
import dev.obravia.app.sternwaybackgroundservice.ObraviaForegroundService
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BackgroundServiceTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * JUnit builds a new instance for each test, so each test starts with a fresh module and an
   * empty event list.
   */
  private val host = Host(ObraviaBackgroundServiceModule())
  /**
   * There is no wakeLock entry, yet the wake lock is expected to be held, which matches the
   * service's default of true for that extra.
   */
  private val config = mapOf("title" to "Obravia", "text" to "2 sessions", "labels" to listOf("web1", "db"), "wifiLock" to true)

  // Starts through the module, then delivers the start the way the OS would.
  private fun start(config: Map<String, Any?>): ServiceController<ObraviaForegroundService> {
    assertEquals(true, host.call("start", config))
    // nextStartedService is the intent the module handed to the OS. Running it through create and
    // startCommand calls onStartCommand with flags 0 and start id 1. It has no action extra, so it
    // takes the start path.
    return Robolectric.buildService(ObraviaForegroundService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
  }

  /**
   * Each onAction body is expected to be non-null and to carry an actionId.
   */
  private fun actionIds() = host.named("onAction").map { it!!["actionId"] }

  @Test
  fun startPostsNotificationAndHoldsLocksUntilStopped() {
    val controller = start(config)
    val service = controller.get()
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals("Obravia", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
    assertEquals("2 sessions", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
    assertEquals(listOf("web1", "db"), notification.extras.getCharSequenceArray(NotificationCompat.EXTRA_TEXT_LINES)!!.map { it.toString() })
    // The config gives no labels, so these titles are expected to come from the module. The second
    // action appears only because the wake lock is held.
    assertEquals(listOf("Disconnect all", "Release wake lock"), notification.actions.map { it.title.toString() })
    assertEquals(MainActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    val wakeLock = ShadowPowerManager.getLatestWakeLock()
    // The Wi-Fi lock is read from the service's private field by reflection, since nothing else
    // exposes it.
    val wifiLock = ObraviaForegroundService::class.java.getDeclaredField("wifiLock").apply { isAccessible = true }.get(service) as WifiManager.WifiLock
    assertTrue(wakeLock.isHeld && wifiLock.isHeld)

    // A tap on an action comes back to the service; the wake-lock action lets the lock go.
    controller.withIntent(shadowOf(notification.actions[1].actionIntent).savedIntent).startCommand(0, 2)
    // The release path keeps the Wi-Fi lock, because it passes wifi = wifiLock != null, and then
    // reposts.
    assertFalse(wakeLock.isHeld)
    // The repost builds the notification with wakeLock now null, so only the disconnect action is
    // left.
    assertEquals(listOf("Disconnect all"), shadowOf(service).lastForegroundNotification.actions.map { it.title.toString() })
    // A disconnect tap is only reported. The service keeps running, so stop still has something to
    // end.
    controller.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 3)
    // onStartCommand reports each tapped action after handling it, so the ids follow the order of
    // the taps.
    assertEquals(listOf("wakeLock", "disconnect"), actionIds())

    // Robolectric records the stop but does not destroy the service, so the test destroys it by
    // hand below.
    host.call("stop")
    assertEquals(ComponentName(app, ObraviaForegroundService::class.java), shadowOf(app).nextStoppedService.component)
    controller.destroy()
    assertFalse(wifiLock.isHeld)
    // onDestroy releases both locks before it reports "stopped", so that id is the last event.
    assertEquals("stopped", actionIds().last())
  }

  @Test
  fun disconnectsAfterTheGivenTime() {
    // The delay is passed as a Double, the way a number arrives from JS. The service then reads it
    // with getLongExtra.
    val controller = start(config + ("disconnectAfterMs" to 60_000.0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
    assertEquals(emptyList<Any>(), actionIds())
    // After 59 s plus 1 s the 60 000 ms delay has passed exactly, so disconnectLater fires once.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    assertEquals(listOf("disconnect"), actionIds())
    controller.destroy()
  }

  @Test
  fun refusedStartLeavesNothingToStop() {
    val refusing = object : ContextWrapper(app) {
      // Throws the IllegalStateException type that Android uses when a foreground start is not
      // allowed.
      override fun startForegroundService(service: Intent) = throw IllegalStateException("not allowed in the background")
    }
    val module = ModuleHost(ObraviaBackgroundServiceModule(), AppContext(refusing))
    // The refused start makes start return false, and the module is expected to leave nothing
    // pending.
    assertEquals(false, module.call("start", config))
    module.call("stop")
    // The wrapper hands stopService on to the application, so a stop sent here would show up on
    // the app's shadow.
    assertNull(shadowOf(app).nextStoppedService)
  }

  @Test
  fun wakeAfterFiresOnceAndNegativeCancels() {
    val looper = shadowOf(Looper.getMainLooper())
    host.call("wakeAfter", 1000.0)
    // The second call replaces the first timer, so 5 s of idling yields one onWake, not two.
    host.call("wakeAfter", 2000.0)
    looper.idleFor(Duration.ofSeconds(5))
    assertEquals(1, host.named("onWake").size)
    host.call("wakeAfter", 1000.0)
    // A negative delay cancels the pending 1 s timer, so the count stays at 1.
    host.call("wakeAfter", -1.0)
    looper.idleFor(Duration.ofSeconds(5))
    assertEquals(1, host.named("onWake").size)
  }

  @Test
  fun networkChangeIsReportedOnlyOnANewSignature() {
    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    // single() expects the module to have registered exactly one network callback when it was
    // loaded.
    val callback = shadowOf(connectivity).networkCallbacks.single()
    val network = ShadowNetwork.newInstance(7)
    val wifi = LinkProperties().apply { interfaceName = "wlan0" }
    callback.onLinkPropertiesChanged(network, wifi)
    callback.onLinkPropertiesChanged(network, wifi)
    // Two identical link updates are expected to produce no event. Only a change in the module's
    // network signature counts, and losing the network is one.
    assertEquals(0, host.named("onNetworkChange").size)
    callback.onLost(network)
    assertEquals(1, host.named("onNetworkChange").size)
  }

  @Test
  fun batteryAndNotificationChecks() {
    shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
    assertEquals(true, host.call("isIgnoringBatteryOptimizations"))
    shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).setNotificationsEnabled(false)
    assertEquals(false, host.call("areNotificationsEnabled"))

    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    host.appContext.currentActivity = activity
    // With an activity set as current, the prompt is started from that activity.
    host.call("requestIgnoreBatteryOptimizations")
    assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)

    // Where nothing handles the prompt, the settings list opens.
    shadowOf(app).checkActivities(true)
    // checkActivities(true) makes a start throw when nothing resolves. Only this settings intent
    // is given a resolver, so the prompt fails and the module falls back to it.
    val settings = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
    shadowOf(app.packageManager).addResolveInfoForIntent(settings, ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Settings" }
    })
    host.call("requestIgnoreBatteryOptimizations")
    assertEquals(settings.action, shadowOf(activity).nextStartedActivity.action)
  }
}
