package dev.obravia.app.sternwaynotifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

// ============================================================================
// local Expo module for Obravia's Android notifications.
//
//   - ensureChannels(channels): create the notification channels from a list
//     of { id, name, description? } specs (O+ only).
//
//   - channelEnabled(channelId): false when there is no context, or when that
//     channel exists and the user has disabled it in system settings.
//
//   - areEnabled(): the app-level notification switch.
//
//   - isDoNotDisturb(): true when the device interruption filter is anything
//     but ALL.
//
//   - show(spec): build a notification and post it immediately, with a tap
//     deep link and a reduced lock-screen version.
//
//   - dismiss(notificationId): cancel a posted notification by id.
// ============================================================================

internal class ObraviaNotificationsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ObraviaNotifications")

    Function("ensureChannels") { channels: List<Map<String, Any?>> ->
      val context = appContext.reactContext ?: return@Function
      // Channels exist only from O on; on older devices this is a no-op and the channel id passed
      // to the builder is ignored.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@Function
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
        as NotificationManager
      channels.forEach { spec ->
        val id = spec["id"] as? String ?: return@forEach
        val name = spec["name"] as? String ?: return@forEach
        val channel = NotificationChannel(
          id,
          name,
          NotificationManager.IMPORTANCE_DEFAULT
        )
        (spec["description"] as? String)?.let { channel.description = it }
        // createNotificationChannel is idempotent for an existing id and never
        // raises an importance the user has lowered, so no existence check is
        // needed first.
        manager.createNotificationChannel(channel)
      }
    }

    // app-level on/off switch.
    Function("areEnabled") {
      val context = appContext.reactContext ?: return@Function false
      NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    // an unknown channel id resolves true (we only suppress on an explicit user
    // block of a channel that exists).
    Function("channelEnabled") { channelId: String ->
      val context = appContext.reactContext ?: return@Function false
      // Before O there are no channels, so only the app-level switch applies.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@Function true
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
        as NotificationManager
      // A missing channel counts as enabled, so a call made before ensureChannels does not
      // suppress anything.
      val channel = manager.getNotificationChannel(channelId) ?: return@Function true
      channel.importance != NotificationManager.IMPORTANCE_NONE
    }

    // true when do-not-disturb is active (interruption filter is anything but
    // ALL).
    Function("isDoNotDisturb") {
      val context = appContext.reactContext ?: return@Function false
      val manager = context.getSystemService(Context.NOTIFICATION_SERVICE)
        as NotificationManager
      // Priority-only, alarms-only and none all count as do-not-disturb here, so anything short of
      // ALL reports true.
      manager.currentInterruptionFilter !=
        NotificationManager.INTERRUPTION_FILTER_ALL
    }

    Function("show") { spec: Map<String, Any?> ->
      val context = appContext.reactContext ?: return@Function false
      val id = spec["id"] as? String ?: return@Function false
      val channelId = spec["channelId"] as? String ?: return@Function false
      // Missing title or body become empty strings instead of rejecting the spec, and only id and
      // channelId are required.
      val title = spec["title"] as? String ?: ""
      val body = spec["body"] as? String ?: ""
      // Without a publicTitle the lock screen shows the full title, though still never the body.
      val publicTitle = spec["publicTitle"] as? String ?: title
      // Spec values of the wrong type fall back to false, the same as when they are absent.
      val replaces = spec["replaces"] as? Boolean ?: false
      val silent = spec["silent"] as? Boolean ?: false
      val urgent = spec["urgent"] as? Boolean ?: false

      // sticky keeps the notification ongoing (not swipe-dismissable).
      val sticky = spec["sticky"] as? Boolean ?: false

      // replaces -> setOnlyAlertOnce(true): re-notifying the same id updates the
      // existing notification without alerting again.
      val category = when {
        // status is the normal case; err marks an urgent notification.
        urgent -> NotificationCompat.CATEGORY_ERROR
        else -> NotificationCompat.CATEGORY_STATUS
      }

      // tapping the notification deep links into the app with the notification
      // id via an implicit intent on the app's own scheme.
      val uri = Uri.Builder()
        .scheme("obravia")
        .authority("notifications")
        .appendQueryParameter("open", id)
        .build()
      // Limiting the intent to this package keeps the deep link from resolving to another app that
      // also handles the scheme.
      val tapIntent = Intent(Intent.ACTION_VIEW, uri)
        .setPackage(context.packageName)
        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
      // The request code is the id's hash so each notification gets its own PendingIntent; with
      // one shared code, FLAG_UPDATE_CURRENT would rewrite every earlier tap intent to open the
      // latest id. Two ids whose hashes collide still share one PendingIntent.
      val pending = PendingIntent.getActivity(
        context,
        id.hashCode(),
        tapIntent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
      )

      // the dedicated notification glyph (obravia_notification drawable),
      // resolved by name so the module carries no compile dependency on the
      // app's R, falling back to the launcher icon when it is missing.
      val smallIcon = context.resources
        .getIdentifier("obravia_notification", "drawable", context.packageName)
        .takeIf { it != 0 } ?: context.applicationInfo.icon

      // the reduced public version shown on the lock screen: only the public
      // title, so the body never shows there.
      val publicVersion = NotificationCompat.Builder(context, channelId)
        .setSmallIcon(smallIcon)
        .setContentTitle(publicTitle)
        .build()

      // private visibility: while locked, the public version is shown instead
      // of the full content.
      val builder = NotificationCompat.Builder(context, channelId)
        .setSmallIcon(smallIcon)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(NotificationCompat.BigTextStyle().bigText(body))
        .setContentIntent(pending)
        .setAutoCancel(true)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setPublicVersion(publicVersion)
        .setOnlyAlertOnce(replaces)
        .setSilent(silent)
        .setOngoing(sticky)
        .setCategory(category)

      try {
        // The string id is the notification tag and NOTIFICATION_ID is shared, so posting again
        // with the same id replaces the earlier notification rather than adding a second one.
        NotificationManagerCompat.from(context).notify(id, NOTIFICATION_ID, builder.build())
        true
      } catch (e: SecurityException) {
        // posting is not allowed (e.g. POST_NOTIFICATIONS not granted); log and
        // report false.
        Log.w(TAG, "notification not allowed", e)
        // False here means the post was refused; a missing context, id or channelId also returns
        // false before anything is built.
        false
      }
    }

    Function("dismiss") { notificationId: String ->
      val context = appContext.reactContext ?: return@Function
      // Cancelling an id that was never posted, or has already been dismissed, does nothing.
      NotificationManagerCompat.from(context).cancel(notificationId, NOTIFICATION_ID)
    }
  }

  private companion object {
    const val TAG = "ObraviaNotifications"
    // a single numeric id for all posted notifications; the string tag is the
    // per-notification id, so dismiss() can cancel by that tag alone.
    const val NOTIFICATION_ID = 2
  }
}
