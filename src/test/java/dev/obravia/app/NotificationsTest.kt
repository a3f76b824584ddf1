/*
 * The notifications module is loaded through Host, and Robolectric's NotificationManager shadow
 * both sets the system state the module reads and shows what it posted. Channels, switches and
 * do-not-disturb are read back through module calls, and posted notifications are looked up by tag
 * and id.
 */
package dev.obravia.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import dev.obravia.app.sternwaynotifications.ObraviaNotificationsModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
  private val app = RuntimeEnvironment.getApplication()
  private val manager = app.getSystemService(NotificationManager::class.java)!!
  private val host = Host(ObraviaNotificationsModule())

  @Test
  fun channelsAndSwitches() {
    // The second channel has no name and is expected to be skipped, so only one channel with a
    // description exists.
    host.call("ensureChannels", listOf(mapOf("id" to "sessions", "name" to "Sessions", "description" to "Running sessions"), mapOf("id" to "nameless")))
    assertEquals(listOf("Running sessions"), shadowOf(manager).notificationChannels.map { (it as NotificationChannel).description })
    // A channel that does not exist is expected to count as enabled.
    assertEquals(true, host.call("channelEnabled", "unknown"))
    manager.createNotificationChannel(NotificationChannel("muted", "Muted", NotificationManager.IMPORTANCE_NONE))
    // A channel with IMPORTANCE_NONE counts as disabled.
    assertEquals(false, host.call("channelEnabled", "muted"))
    assertEquals(true, host.call("areEnabled"))
    shadowOf(manager).setNotificationsEnabled(false)
    assertEquals(false, host.call("areEnabled"))
    manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL)
    assertEquals(false, host.call("isDoNotDisturb"))
    manager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
    // The priority-only interruption filter counts as do-not-disturb, while
    // INTERRUPTION_FILTER_ALL does not.
    assertEquals(true, host.call("isDoNotDisturb"))
  }

  @Test
  fun showAndDismiss() {
    val spec = mapOf("id" to "job-7", "channelId" to "sessions", "title" to "Build done", "body" to "make: all tests passed")
    assertEquals(true, host.call("show", spec))
    // The spec's id is used as the notification tag, posted under the numeric id 2.
    val posted: Notification = shadowOf(manager).getNotification("job-7", 2)
    assertEquals("Build done", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
    assertEquals("make: all tests passed", posted.extras.getString(NotificationCompat.EXTRA_TEXT))
    assertEquals(app.resources.getIdentifier("obravia_notification", "drawable", app.packageName), posted.smallIcon.resId)
    assertEquals(Notification.VISIBILITY_PRIVATE, posted.visibility)
    // The notification is private, and its public version has no body, so the lock screen does not
    // show the text.
    assertNull(posted.publicVersion.extras.getString(NotificationCompat.EXTRA_TEXT))

    val tap = shadowOf(posted.contentIntent).savedIntent
    // The tap opens a deep link that carries the spec's id in its query.
    assertEquals("obravia://notifications?open=job-7", tap.dataString)
    // That link is expected to resolve to MainActivity.
    assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(tap, 0)!!.activityInfo.name)

    // A spec without a channelId is refused, and so is one without an id.
    assertEquals(false, host.call("show", spec - "channelId"))
    assertEquals(false, host.call("show", spec - "id"))
    host.call("dismiss", "job-7")
    // Dismissing by the spec's id removes the notification posted under that tag and id 2.
    assertNull(shadowOf(manager).getNotification("job-7", 2))
  }
}
