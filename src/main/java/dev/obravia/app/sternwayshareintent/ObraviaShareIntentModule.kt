package dev.obravia.app.sternwayshareintent

import android.app.Activity
import android.content.ComponentName
import android.content.ContentResolver
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.OpenableColumns
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.modules.ModuleDefinitionData

class ObraviaShareIntentModule : Module() {
  override fun definition(): ModuleDefinitionData = ModuleDefinition {
    Name("ObraviaShareIntent")
    Events("onShare", "onLink")

    OnCreate { instance = this@ObraviaShareIntentModule }
    // Only the current instance clears the field, so a newer module created before an older one is
    // destroyed stays registered.
    OnDestroy { if (instance === this@ObraviaShareIntentModule) instance = null }

    // Hand the shares received since the last call to JS and clear them.
    Function("takeSharedFiles") {
      // pending is read and reset under the same lock used by handleIntent, so a share arriving
      // meanwhile is not lost.
      synchronized(lock) {
        val files = pending
        pending = emptyList()
        files
      }
    }

    // Take the pending connection link and clear it.
    Function("takeLink") {
      synchronized(lock) {
        val link = pendingLink
        pendingLink = null
        link
      }
    }

    // Enable or disable the activity-alias that handles connection links.
    // Returns false when there is no React context.
    Function("setLinkHandlerEnabled") { enabled: Boolean ->
      val context = appContext.reactContext ?: return@Function false
      val state = if (enabled) {
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED
      } else {
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED
      }
      // DONT_KILL_APP keeps the running process alive while the alias state changes.
      context.packageManager.setComponentEnabledSetting(
        ComponentName(context, "${context.packageName}$LINK_ALIAS"),
        state,
        PackageManager.DONT_KILL_APP,
      )
      true
    }

    // Whether the link-handler alias is explicitly enabled.
    Function("linkHandlerEnabled") {
      val context = appContext.reactContext ?: return@Function false
      val state = context.packageManager.getComponentEnabledSetting(
        ComponentName(context, "${context.packageName}$LINK_ALIAS"),
      )
      // Only an explicit ENABLED counts; the manifest default state reports false here.
      state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    }
  }

  companion object {
    // Name suffix of the activity-alias that handles connection links.
    const val LINK_ALIAS = ".SshLinkAlias"

    private val lock = Any()
    private var pending: List<Map<String, Any?>> = emptyList()
    private var pendingLink: String? = null

    // Schemes handled as connection links.
    private val LINK_SCHEMES = setOf("ssh", "sftp", "telnet")

    // The live module, used to notify JS of new shares and links.
    @Volatile private var instance: ObraviaShareIntentModule? = null

    const val OPEN_IN_OBRAVIA = "obravia://open-in-obravia"
    const val OPEN_LINK = "obravia://open-link"

    /**
     * Stashes an incoming connection link or `ACTION_SEND` payload and returns
     * a substitute intent that opens the matching in-app URL. Other intents are
     * returned unchanged.
     */
    @JvmStatic
    fun handleIntent(activity: Activity, intent: Intent?): Intent? {
      if (intent == null) return null
      val data = intent.data

      // A connection link: stash it for JS and route to the link URL.
      if (intent.action == Intent.ACTION_VIEW && data?.scheme?.lowercase() in LINK_SCHEMES) {
        // The link is stored before the event fires, so a JS listener calling takeLink finds it.
        synchronized(lock) { pendingLink = data.toString() }
        instance?.sendEvent("onLink", emptyMap())
        return Intent(
          Intent.ACTION_VIEW,
          Uri.parse(OPEN_LINK),
        ).setPackage(activity.packageName)
      }

      val isSend = intent.action == Intent.ACTION_SEND
        || intent.action == Intent.ACTION_SEND_MULTIPLE
      // Intents that are neither links nor sends pass through untouched.
      if (!isSend) return intent

      val referrer = activity.referrer?.toString()
      val files = streams(intent).mapNotNull { describe(activity, it, referrer) }
      // A new share replaces any untaken earlier batch rather than appending to it.
      synchronized(lock) { pending = files }
      // The count is of accepted files only, after URIs from this app and unreadable ones are
      // dropped.
      instance?.sendEvent("onShare", mapOf("count" to files.size))
      return Intent(
        Intent.ACTION_VIEW,
        Uri.parse(OPEN_IN_OBRAVIA),
      ).setPackage(activity.packageName)
    }

    /**
     * True when [uri] is a `content://` URI whose authorities do not belong to
     * [ownPackage].
     *
     * Multiple semicolon-separated authorities are each checked; an optional
     * `user@` prefix is ignored. An authority equal to `ownPackage` or starting
     * with `"$ownPackage."` belongs to this app.
     */
    @JvmStatic
    fun isForeignContentUri(uri: Uri, ownPackage: String): Boolean {
      if (uri.scheme != ContentResolver.SCHEME_CONTENT) return false
      val authority = uri.authority ?: return false
      val authorities = authority.split(';')
        .map { it.substringAfter('@').lowercase() }
      // split always returns at least one element, so this branch is not reached in practice.
      if (authorities.isEmpty()) return true
      // An authority counts as this app's when it equals the package or starts with the package
      // plus a dot, so "com.x" matches "com.x.files" but not "com.xy".
      return authorities.all { it != ownPackage && !it.startsWith("$ownPackage.") }
    }

    // `EXTRA_STREAM`, single or multi.
    private fun streams(intent: Intent): List<Uri> = if (intent.action == Intent.ACTION_SEND_MULTIPLE) {
      // Android 13 added the typed extras overloads; older versions need the deprecated ones.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java) ?: emptyList()
      } else {
        @Suppress("DEPRECATION")
        intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM) ?: emptyList()
      }
    } else {
      listOfNotNull(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
          @Suppress("DEPRECATION")
          intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        },
      )
    }

    // Only content URIs from other apps are accepted.
    private fun describe(activity: Activity, uri: Uri, referrer: String?): Map<String, Any?>? {
      val ownPackage = activity.packageName
      // Rejecting URIs that point at this app's own providers keeps a sender from passing back
      // this app's files as a share.
      if (!isForeignContentUri(uri, ownPackage)) return null
      var name: String? = null
      var size: Long? = null
      try {
        activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
          ?.use {
            if (it.moveToFirst()) {
              val nameIdx = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
              val sizeIdx = it.getColumnIndex(OpenableColumns.SIZE)
              if (nameIdx >= 0 && !it.isNull(nameIdx)) name = it.getString(nameIdx)
              if (sizeIdx >= 0 && !it.isNull(sizeIdx)) size = it.getLong(sizeIdx)
            }
          }
      } catch (_: SecurityException) {
        return null
      }
      return mapOf(
        "uri" to uri.toString(),
        "name" to (name ?: uri.lastPathSegment ?: "shared-file").substringAfterLast('/').ifBlank { "shared-file" },
        "size" to size?.toDouble(),
        "mimeType" to activity.contentResolver.getType(uri),
        "referrer" to referrer,
      )
    }
  }
}
