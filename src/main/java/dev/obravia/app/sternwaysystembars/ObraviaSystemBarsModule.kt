package dev.obravia.app.sternwaysystembars

import android.os.Build
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.core.view.WindowCompat
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ObraviaSystemBarsModule : Module() {
  // True from onActivityEntersBackground until onActivityEntersForeground fires.
  private var away = false
  /**
   * Both flags are kept here so that every change recomputes FLAG_SECURE from the full state.
   */
  private var desiredSecure = false
  private var secureWhenAway = false

  override fun definition() = ModuleDefinition {
    Name("ObraviaSystemBars")

    // Dark navigation bar gets light icons, otherwise dark icons.
    Function("setNavigationBarStyle") { dark: Boolean ->
      val activity = appContext.currentActivity
      if (activity != null) {
        activity.runOnUiThread {
          val window = activity.window
          // Turn off the system contrast scrim behind the navigation bar.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
          }
          WindowCompat.getInsetsController(window, window.decorView)
            .isAppearanceLightNavigationBars = !dark
        }
      }
    }

    Function("setSecureScreen") { secure: Boolean ->
      desiredSecure = secure
      applyToActivity()
    }

    Function("setSecureWhenAway") { secure: Boolean ->
      secureWhenAway = secure
      applyToActivity()
    }

    View(ImeInsetsView::class) {
      Events("onImeInsets")
    }

    OnCreate {
      installCrashRecorder()
    }

    OnActivityEntersBackground {
      away = true
      applyToActivity()
    }
    OnActivityEntersForeground {
      away = false
      applyToActivity()
      // Installed again on each return to the foreground, so a recorder that failed at create time
      // for lack of a context gets another try.
      installCrashRecorder()
    }
  }

  private fun installCrashRecorder() {
    // Falls back to the current activity's application context when there is
    // no reactContext; does nothing if neither is available.
    (appContext.reactContext
      ?: appContext.currentActivity?.applicationContext
      ?: return).let { NativeCrashRecorder.install(it.applicationContext) }
  }

  private fun applyToActivity() {
    val activity = appContext.currentActivity ?: return
    // Window flags and recents settings are changed on the UI thread, since Functions and
    // lifecycle callbacks may run elsewhere.
    activity.runOnUiThread {
      val hasRecentsScreenshotSetting = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
      // The recents screenshot setting tracks only secureWhenAway, so it stays off even while in
      // the foreground.
      if (hasRecentsScreenshotSetting) activity.setRecentsScreenshotEnabled(!secureWhenAway)
      // Below API 33 secure-when-away is enforced with FLAG_SECURE while away;
      // on 33+ the disabled recents screenshot covers it instead.
      if (!desiredSecure && (!secureWhenAway || !away || hasRecentsScreenshotSetting)) {
        activity.window.clearFlags(FLAG_SECURE)
      } else {
        activity.window.setFlags(FLAG_SECURE, FLAG_SECURE)
      }
    }
  }
}
