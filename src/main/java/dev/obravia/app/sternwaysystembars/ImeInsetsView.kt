package dev.obravia.app.sternwaysystembars

import android.content.Context
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

/**
 * An ExpoView that listens to the window insets and reports the IME height and the navigation bar
 * height (dp) through the onImeInsets event. The last reported values are cached to detect changes
 * (one report is forced on attach); unchanged values are not reported again.
 */
class ImeInsetsView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
    private val onImeInsets by EventDispatcher()

    // The last reported ime/navBar (dp); -1f as a sentinel makes the first callback always report
    private var lastIme = -1f
    private var lastNavBar = -1f

    init {
        ViewCompat.setOnApplyWindowInsetsListener(this) { _, insets ->
            report(insets, force = false)
            // Insets are returned unconsumed, so child views and other listeners still receive
            // them.
            insets
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Forces one report with the current root insets even if they match the cache, so a
        // re-attached view resends its state.
        ViewCompat.getRootWindowInsets(this)?.let { report(it, force = true) }
        // Asks for a fresh insets pass, because the listener may not fire again by itself after
        // attach.
        ViewCompat.requestApplyInsets(this)
    }

    private fun report(insets: WindowInsetsCompat, force: Boolean) {
        val density = resources.displayMetrics.density
        // Pixel insets divided by density give dp; for example 840 px at density 2.625 gives 320
        // dp.
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom / density
        val navBar = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom / density
        if (!force && ime == lastIme && navBar == lastNavBar) return
        lastIme = ime
        lastNavBar = navBar
        onImeInsets(mapOf("ime" to ime, "navBar" to navBar))
    }
}
