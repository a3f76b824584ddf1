package dev.obravia.app.sternwayterminalinput

import android.content.Context
import android.view.MotionEvent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView

/**
 * Keeps a gesture that starts on it: on the first touch it asks its parents not to intercept the
 * rest.
 */
class GestureClaimView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    // Asked on every ACTION_DOWN because a parent clears the request when a new gesture starts.
    if (ev.actionMasked == MotionEvent.ACTION_DOWN) parent?.requestDisallowInterceptTouchEvent(true)
    return super.dispatchTouchEvent(ev)
  }
}
