/*
 * Exposes a native module to JavaScript that reads clipboard contents through ClipboardImage,
 * writes sensitive text, and registers two native views. Every clipboard function first needs the
 * React context and returns null, false or "no context" without it; the current activity, which
 * may be null, is passed along.
 */
package dev.obravia.app.sternwayterminalinput

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ObraviaTerminalInputModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ObraviaTerminalInput")

    // Reads the clipboard only when asked; returns mime + text, or null.
    AsyncFunction("clipboardImage") {
      val ctx = appContext.reactContext ?: return@AsyncFunction null
      val img = ClipboardImage.find(ctx, appContext.currentActivity) ?: return@AsyncFunction null
      mapOf("mime" to img.mime, "text" to img.text)
    }

    AsyncFunction("readClipboardImage") {
      val ctx = appContext.reactContext ?: return@AsyncFunction null
      // Returns ClipboardImage.read's result unchanged, unlike clipboardImage, which repacks into
      // a mime/text map.
      ClipboardImage.read(ctx, appContext.currentActivity)
    }

    // Marked IS_SENSITIVE so Android's own clipboard preview hides it.
    AsyncFunction("copySensitive") { text: String ->
      appContext.reactContext?.let { ctx ->
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The flag is set in the description's extras before setPrimaryClip, so the stored clip
        // already carries it.
        cm.setPrimaryClip(ClipData.newPlainText("", text).apply {
          description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
          }
        })
        // true only means a context existed and the clip was set; false means no context.
        true
      } ?: false
    }

    AsyncFunction("clipboardReport") {
      val ctx = appContext.reactContext ?: return@AsyncFunction "no context"
      ClipboardImage.report(ctx, appContext.currentActivity)
    }

    View(TerminalInputView::class) {
      Events("onIme", "onInputFocus")
      // A null prop from JavaScript falls back to its default, so removing a prop disables it and
      // mode returns to "text".
      Prop("predictive") { view: TerminalInputView, v: Boolean? ->
        view.predictive = v ?: false
      }
      Prop("mode") { view: TerminalInputView, v: String? ->
        view.mode = v ?: "text"
      }
      Prop("secret") { view: TerminalInputView, v: Boolean? ->
        view.secret = v ?: false
      }
      Prop("textOnce") { view: TerminalInputView, v: Boolean? ->
        view.textOnce = v ?: false
      }
      AsyncFunction("focusInput") { view: TerminalInputView ->
        view.focusInput()
      }
      AsyncFunction("blurInput") { view: TerminalInputView ->
        view.blurInput()
      }
    }

    // Registered with no props, events or functions.
    View(GestureClaimView::class) {}
  }
}
