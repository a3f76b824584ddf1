package dev.obravia.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.core.view.WindowCompat
import dev.obravia.app.sternwayshareintent.ObraviaShareIntentModule
import dev.obravia.app.sternwayvolumebuttons.ObraviaVolumeButtonsModule

/**
 * The launcher activity, laid out behind the system bars. Every intent that starts or reaches it
 * goes through the share-intent module, whose result becomes its intent, and every key event goes
 * to the volume-button module first.
 */
class MainActivity : Activity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Replaced before super.onCreate, so everything from here on reads the module's result rather
    // than the raw share.
    intent = ObraviaShareIntentModule.handleIntent(this, intent)
    super.onCreate(savedInstanceState)
    WindowCompat.setDecorFitsSystemWindows(window, false)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    setIntent(intent)
    // getIntent then gives the module's result for this later intent.
    setIntent(ObraviaShareIntentModule.handleIntent(this, intent))
  }

  /**
   * A key the volume-button module takes is consumed; only other keys reach the activity.
   */
  override fun dispatchKeyEvent(event: KeyEvent): Boolean =
    ObraviaVolumeButtonsModule.handleKeyEvent(event) || super.dispatchKeyEvent(event)
}
