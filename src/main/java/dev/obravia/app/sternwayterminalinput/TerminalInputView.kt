package dev.obravia.app.sternwayterminalinput

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Rect
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.Selection
import android.util.Log
import android.view.GestureDetector
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.CompletionInfo
import android.view.inputmethod.CorrectionInfo
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedText
import android.view.inputmethod.ExtractedTextRequest
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputContentInfo
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.TextAttribute
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

/**
 * A native input view that turns IME and key input into terminal events.
 *
 * @input mode selects the input type offered to the keyboard. "terminal"
 * offers no text type, "strict" a visible-password type without suggestions,
 * and "text" (the default) plain text without suggestions.
 *
 * @input predictive and @input textOnce (unless secret) switch to a
 * multi-line text field whose editable is an ordinary buffer instead of the
 * hidden newline window.
 *
 * @input secret uses the strict input type and asks the keyboard not to
 * learn from the input.
 *
 * Events "onIme" { op } (plus batch: true inside a batch edit) dispatch:
 *   op "key"        { key, ctrl, alt, shift, meta, soft } key event.
 *   op "commit"     { text } committed text.
 *   op "compose"    { text } in-progress composition.
 *   op "finish"     composition ended.
 *   op "delete"     { before, after } surrounding text deleted.
 *   op "replace"    { before, text } delete `before`, then send `text`.
 *   op "move"       { by } caret moved by N positions (by < 0 means left).
 *   op "select"     { length } non-collapsed selection.
 *   op "correction" the keyboard committed a correction.
 *   op "batchEnd"   the outermost batch edit with forwarded ops ended.
 *   op "content"    the stored image's result, or { error }.
 *
 * onInputFocus { focused } follows focus changes.
 *
 * Imperative: focusInput() focuses the view and shows the IME, blurInput()
 * hides the IME and clears focus.
 */
class TerminalInputView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private companion object {
    const val MODE_STRICT = "strict"

    const val MODE_TEXT = "text"

    const val MODE_TERMINAL = "terminal"

    // Visible-password variation without suggestions, and without a class bit.
    const val STRICT_TYPE = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or
      InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS

    const val TAG = "ObraviaIme"

    // Window mode: the editable is a hidden buffer of newlines around the
    // caret. Caret positions outside [WINDOW_MARGIN, WINDOW_MAX] reset it.
    const val WINDOW_MARGIN = 8

    const val WINDOW_HALF = 64

    const val WINDOW_MAX = 8192

    // Image types offered to keyboards for content commits.
    val CONTENT_TYPES = arrayOf(
      "image/*", "image/png", "image/jpeg", "image/gif", "image/webp",
      "image/heic", "image/heif", "image/bmp"
    )

    // Key codes forwarded by name rather than as characters.
    val NAMED_KEYS = mapOf(
      KeyEvent.KEYCODE_ENTER to "Enter",
      KeyEvent.KEYCODE_NUMPAD_ENTER to "Enter",
      KeyEvent.KEYCODE_DEL to "Backspace",
      KeyEvent.KEYCODE_FORWARD_DEL to "Delete",
      KeyEvent.KEYCODE_TAB to "Tab",
      KeyEvent.KEYCODE_ESCAPE to "Escape",
      KeyEvent.KEYCODE_DPAD_UP to "ArrowUp",
      KeyEvent.KEYCODE_DPAD_DOWN to "ArrowDown",
      KeyEvent.KEYCODE_DPAD_LEFT to "ArrowLeft",
      KeyEvent.KEYCODE_DPAD_RIGHT to "ArrowRight",
      KeyEvent.KEYCODE_MOVE_HOME to "Home",
      KeyEvent.KEYCODE_MOVE_END to "End",
      KeyEvent.KEYCODE_PAGE_UP to "PageUp",
      KeyEvent.KEYCODE_PAGE_DOWN to "PageDown",
      KeyEvent.KEYCODE_INSERT to "Insert",
      KeyEvent.KEYCODE_CAPS_LOCK to "CapsLock",
      KeyEvent.KEYCODE_F1 to "F1",
      KeyEvent.KEYCODE_F2 to "F2",
      KeyEvent.KEYCODE_F3 to "F3",
      KeyEvent.KEYCODE_F4 to "F4",
      KeyEvent.KEYCODE_F5 to "F5",
      KeyEvent.KEYCODE_F6 to "F6",
      KeyEvent.KEYCODE_F7 to "F7",
      KeyEvent.KEYCODE_F8 to "F8",
      KeyEvent.KEYCODE_F9 to "F9",
      KeyEvent.KEYCODE_F10 to "F10",
      KeyEvent.KEYCODE_F11 to "F11",
      KeyEvent.KEYCODE_F12 to "F12"
    )
  }

  // Like predictive, switches a non-secret field to the text connection.
  var textOnce = false
    set(value) {
      if (field != value) {
        field = value
        // Restarting input rebuilds the connection with the new input type; unfocused changes
        // apply at the next focus.
        if (hasFocus()) imm?.restartInput(this)
      }
    }

  private val onIme by EventDispatcher()
  private val onInputFocus by EventDispatcher()

  var mode = MODE_TEXT
    set(value) {
      // Unknown modes fall back to text.
      val coerced = if (value == MODE_TERMINAL || value == MODE_STRICT) value else MODE_TEXT
      // A mode change restarts input while focused.
      if (field != coerced) {
        field = coerced
        if (hasFocus()) imm?.restartInput(this)
      }
    }

  var predictive = false
    set(value) {
      if (field != value) {
        field = value
        if (hasFocus()) imm?.restartInput(this)
      }
    }

  // Secret fields use the strict input type and ask the keyboard not to
  // learn from the input.
  var secret = false
    set(value) {
      if (field != value) {
        field = value
        if (hasFocus()) imm?.restartInput(this)
      }
    }

  private var batchDepth = 0

  private var batchForwarded = false

  /**
   * Tracing runs in debuggable builds, or when the tag is enabled for debug logging.
   */
  private val logging = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 ||
    Log.isLoggable(TAG, Log.DEBUG)

  private fun trace(what: String) {
    if (logging) Log.d(TAG, what)
  }

  private val imm: InputMethodManager?
    get() = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager

  // A pending dead key, combined with the next character and dropped on
  // focus loss or a named key.
  private var combiningAccent = 0

  // Keys whose last down was forwarded; only their ups are consumed.
  private val forwardedDowns = mutableSetOf<Int>()

  // A single tap focuses the input and shows the keyboard.
  private val taps = GestureDetector(
    context,
    object : GestureDetector.SimpleOnGestureListener() {
      override fun onSingleTapUp(e: MotionEvent): Boolean {
        focusInput()
        // Returning false leaves the touch to the normal view dispatch.
        return false
      }
    }
  )

  init {
    isFocusable = true
    isFocusableInTouchMode = true
    // Child views never take focus from this input.
    descendantFocusability = FOCUS_BLOCK_DESCENDANTS

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
    }
  }

  fun focusInput() {
    if (!hasFocus()) requestFocus()
    post {
      // Show only while this view and its window have focus.
      if (hasFocus() && hasWindowFocus()) {
        imm?.showSoftInput(this, 0)
      }
    }
  }

  fun blurInput() {
    imm?.hideSoftInputFromWindow(windowToken, 0)
    clearFocus()
  }

  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    taps.onTouchEvent(ev)
    return super.dispatchTouchEvent(ev)
  }

  override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
    super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    // A pending accent must not cross focus loss.
    if (!gainFocus) combiningAccent = 0
    onInputFocus(mapOf("focused" to gainFocus))
  }

  override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
    outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_FULLSCREEN or
      EditorInfo.IME_FLAG_NO_EXTRACT_UI or
      EditorInfo.IME_FLAG_NO_ENTER_ACTION
    val text = !secret && (predictive || textOnce)
    outAttrs.inputType = when {
      secret -> STRICT_TYPE
      // Predictive prompts: a multi-line text field.
      text -> InputType.TYPE_CLASS_TEXT or
        InputType.TYPE_TEXT_FLAG_MULTI_LINE
      mode == MODE_TERMINAL -> InputType.TYPE_NULL
      mode == MODE_STRICT -> STRICT_TYPE
      else -> InputType.TYPE_CLASS_TEXT or
        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    }
    // Secret input must not feed the keyboard's learning.
    if (secret) {
      outAttrs.imeOptions = outAttrs.imeOptions or EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING
    }

    // Caps mode is zeroed only for window mode; the text field keeps what the keyboard asks for.
    if (!text) outAttrs.initialCapsMode = 0
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
      outAttrs.contentMimeTypes = CONTENT_TYPES
    }

    // Window mode is used whenever the text field is not; secret always takes window mode.
    val connection = TerminalInputConnection(this, !text)
    val cursor = connection.cursor
    outAttrs.initialSelStart = cursor
    outAttrs.initialSelEnd = cursor

    // setInitialSurroundingText is API 30.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      connection.getEditable()?.let { outAttrs.setInitialSurroundingText(it) }
    }
    // A new connection starts with no open batch, even if the old one ended mid-batch.
    batchDepth = 0
    batchForwarded = false

    trace(
      "start inputType=0x${outAttrs.inputType.toString(16)} " +
        "imeOptions=0x${outAttrs.imeOptions.toString(16)} " +
        "mode=$mode secret=$secret " +
        "window=${!text} cursor=$cursor"
    )

    return connection
  }

  private fun ime(op: String, extra: Map<String, Any?> = emptyMap()) {
    // Ops inside a batch edit are marked, and a batchEnd op follows the
    // outermost batch.
    if (batchDepth > 0) {
      batchForwarded = true
      onIme(mapOf("op" to op, "batch" to true) + extra)
      return
    }
    onIme(mapOf("op" to op) + extra)
  }

  // Keys this view handles: not system keys, the language switch key, or
  // modifiers.
  private fun isOurs(keyCode: Int, event: KeyEvent): Boolean =
    !event.isSystem && keyCode != KeyEvent.KEYCODE_LANGUAGE_SWITCH && !KeyEvent.isModifierKey(keyCode)

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
    return forwardDown(keyCode, event, soft = false) || super.onKeyDown(keyCode, event)
  }

  // Ups of keys forwarded on down are consumed.
  override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
    // A key handled on down never reaches the default handler on up, and a key left to it on down
    // reaches it on up too.
    return forwardedDowns.remove(keyCode) || super.onKeyUp(keyCode, event)
  }

  private fun forwardDown(keyCode: Int, event: KeyEvent, soft: Boolean): Boolean =
    forwardKey(keyCode, event, soft).also { if (it) forwardedDowns += keyCode else forwardedDowns -= keyCode }

  override fun onKeyMultiple(keyCode: Int, repeatCount: Int, event: KeyEvent): Boolean {
    // KEYCODE_UNKNOWN carrying a character string is committed as text.
    val characters = event.characters
    // Other multiple-key events fall through to the default handling.
    if (keyCode == KeyEvent.KEYCODE_UNKNOWN && !characters.isNullOrEmpty()) {
      ime("commit", mapOf("text" to characters))
      return true
    }

    return super.onKeyMultiple(keyCode, repeatCount, event)
  }

  // One mapping for hardware and soft keypresses. Ctrl, and Alt unless
  // AltGr (right Alt) is held, are stripped before the character lookup;
  // Alt is reported separately.
  private fun forwardKey(keyCode: Int, event: KeyEvent, soft: Boolean): Boolean {
    if (!isOurs(keyCode, event)) {
      return false
    }

    val flags = mapOf(
      "ctrl" to event.isCtrlPressed,
      "alt" to event.isAltPressed,
      "shift" to event.isShiftPressed,
      "meta" to event.isMetaPressed,
      "soft" to soft
    )

    NAMED_KEYS[keyCode]?.let { key ->
      combiningAccent = 0
      ime("key", mapOf("key" to key) + flags)
      return true
    }

    val altGr = (event.metaState and KeyEvent.META_ALT_RIGHT_ON) != 0
    // With AltGr held only Ctrl is stripped, so the layout's AltGr characters come through;
    // otherwise Ctrl and Alt are both removed.
    val stripped = if (altGr) KeyEvent.META_CTRL_MASK
      else KeyEvent.META_CTRL_MASK or KeyEvent.META_ALT_ON or KeyEvent.META_ALT_LEFT_ON
    val meta = event.metaState and stripped.inv()
    var unicode = event.getUnicodeChar(meta)
    // Keys that map to no character after stripping are not handled here and pass to the default
    // handling.
    if (unicode == 0) return false

    // Dead keys: hold the accent, then emit the combined character with the
    // next key when there is one, or the plain character when not.
    if (unicode and KeyCharacterMap.COMBINING_ACCENT != 0) {
      // The accent is held and nothing is sent; a second dead key replaces it.
      combiningAccent = unicode and KeyCharacterMap.COMBINING_ACCENT_MASK
      return true
    }
    val accent = combiningAccent
    if (accent != 0) {
      val combined = KeyCharacterMap.getDeadChar(accent, unicode)
      // If the accent cannot combine with this character, the plain character is sent and the
      // accent is dropped.
      if (combined > 0) unicode = combined
      combiningAccent = 0
    }
    // toChars handles code points above the basic plane as surrogate pairs.
    val text = String(Character.toChars(unicode))
    // A character typed with AltGr is not reported as an Alt chord.
    ime("key", mapOf("key" to text) + flags + mapOf("alt" to (event.isAltPressed && !altGr)))
    return true
  }

  override fun onCheckIsTextEditor(): Boolean = true

  private inner class TerminalInputConnection(view: View, private val window: Boolean) :
    BaseInputConnection(view, true) {
    // In window mode the editable is a hidden buffer of newlines kept around
    // the caret; caret changes inside it are forwarded as moves and edits
    // reset it. Otherwise the editable is an ordinary, initially empty buffer.
    private var anchored = false
    private var stepOwed = false
    private var dirty = false

    /**
     * Never negative: a missing selection or editable reads as 0.
     */
    val cursor: Int
      get() = getEditable()?.let { Selection.getSelectionEnd(it).coerceAtLeast(0) } ?: 0

    init {
      refill()
    }

    private fun fill(length: Int, at: Int) {
      val editable = getEditable() ?: return
      editable.clear()
      editable.append("\n".repeat(length))
      Selection.setSelection(editable, at)
    }

    private fun refill() {
      if (window) {
        // 128 newlines with the caret at 64, so the keyboard has text on both sides to delete or
        // move through.
        fill(2 * WINDOW_HALF, WINDOW_HALF)
      } else {
        getEditable()?.clear()
      }
      dirty = false
      anchored = false
      stepOwed = false
    }

    // Reset the buffer and report the new selection.
    private fun forget() {
      refill()
      tell()
    }

    private fun tell() {
      val editable = getEditable()
      if (editable != null) {
        cursor.let { imm?.updateSelection(this@TerminalInputView, it, it,
          getComposingSpanStart(editable), getComposingSpanEnd(editable)) }
      }
    }

    override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
      trace("commitText(${text?.length ?: 0})")
      // The base call updates the editable first; forget() then drops that text, so the buffer
      // never collects committed input.
      super.commitText(text, newCursorPosition)
      ime("commit", mapOf("text" to (text?.toString() ?: "")))
      forget()
      return true
    }

    override fun setComposingText(text: CharSequence?, newCursorPosition: Int): Boolean {
      trace("setComposingText(${text?.length ?: 0})")
      super.setComposingText(text, newCursorPosition)
      // dirty marks that a composition changed the buffer, so finishComposingText resets it;
      // anchored is cleared so the next caret report anchors afresh.
      dirty = true
      anchored = false
      ime("compose", mapOf("text" to (text?.toString() ?: "")))
      tell()
      return true
    }

    override fun finishComposingText(): Boolean {
      trace("finishComposingText dirty=$dirty")
      super.finishComposingText()
      ime("finish")
      // Reset after a composition, and always outside window mode.
      if (dirty || !window) forget()
      return true
    }

    override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
      trace("deleteSurroundingText($beforeLength,$afterLength)")
      // The delete is sent before the base call, so it is sent even when the buffer holds too
      // little text to delete.
      ime("delete", mapOf("before" to beforeLength, "after" to afterLength))
      val deleted = super.deleteSurroundingText(beforeLength, afterLength)
      afterDelete()
      return deleted
    }

    override fun deleteSurroundingTextInCodePoints(beforeLength: Int, afterLength: Int): Boolean {
      trace("deleteSurroundingTextInCodePoints($beforeLength,$afterLength)")
      ime("delete", mapOf("before" to beforeLength, "after" to afterLength))
      val deleted = super.deleteSurroundingTextInCodePoints(beforeLength, afterLength)
      afterDelete()
      return deleted
    }

    private fun afterDelete() {
      // In window mode deleted newlines are restored at once; outside it the deletion stays in the
      // buffer.
      if (window) forget()
    }

    // Window mode: a collapsed selection inside the window becomes a move by
    // the caret's change; the first one only anchors the window. Positions
    // outside the window reset it.
    override fun setSelection(start: Int, end: Int): Boolean {
      // Outside window mode the buffer holds real text, so the selection is applied as given and
      // no move is sent.
      if (!window) {
        trace("setSelection($start,$end)")
        return super.setSelection(start, end)
      }
      val editable = getEditable() ?: return true
      val at = cursor
      trace("setSelection($start,$end) cursor=$at length=${editable.length} anchored=$anchored")
      // Non-collapsed selections send only their length; the window and caret stay as they are.
      if (start != end) {
        ime("select", mapOf("length" to Math.abs(end - start)))
        return true
      }
      // A collapsed caret below WINDOW_MARGIN or beyond WINDOW_MAX leaves the window. If anchored,
      // the jump is still sent as a move before the buffer resets to 128 newlines with the caret
      // at 64.
      if (start < WINDOW_MARGIN || start > WINDOW_MAX) {
        if (anchored && start != at) {
          ime("move", mapOf("by" to (start - at)))
        }
        refill()
        // Sending -1 selection before tell() makes the keyboard see a real change, so it picks up
        // the reset caret.
        imm?.updateSelection(this@TerminalInputView, -1, -1, -1, -1)
        tell()
        return true
      }
      if (!anchored) {
        // Anchoring rebuilds the buffer so the caret sits at start with WINDOW_HALF newlines after
        // it; e.g. start 20 gives 84 newlines with the caret at 20. No move is sent for this first
        // position.
        fill(start + WINDOW_HALF, start)
        anchored = true
        stepOwed = true
        tell()
        return true
      }
      val delta = start - at
      // A repeated report of the current caret sends nothing and keeps stepOwed.
      if (delta == 0) return true
      // The first move after anchoring is one step longer.
      val shift = if (stepOwed) delta + (if (delta < 0) -1 else 1) else delta
      stepOwed = false
      ime("move", mapOf("by" to shift))
      // Extend the buffer before the caret gets near its end.
      if (editable.length - start < WINDOW_MARGIN) {
        editable.append("\n".repeat(start + WINDOW_HALF - editable.length))
      }
      Selection.setSelection(editable, start)
      tell()
      return true
    }

    override fun setComposingRegion(start: Int, end: Int): Boolean {
      trace("setComposingRegion($start,$end)")
      // The window buffer holds only newlines, so a keyboard's composing region there is
      // acknowledged and ignored.
      return if (window) true else super.setComposingRegion(start, end)
    }

    override fun getExtractedText(request: ExtractedTextRequest?, flags: Int): ExtractedText? {
      trace("getExtractedText")
      if (!window) return super.getExtractedText(request, flags)
      val editable = getEditable() ?: return null
      return ExtractedText().apply {
        text = editable.toString()
        startOffset = 0
        // -1 partial offsets mark this as the full text, not a partial change.
        partialStartOffset = -1
        partialEndOffset = -1
        selectionStart = cursor
        selectionEnd = cursor
      }
    }

    // Reported as deleting the replaced length, then sending the new text.
    override fun replaceText(start: Int, end: Int, text: CharSequence, newCursorPosition: Int, textAttribute: TextAttribute?): Boolean {
      trace("replaceText($start,$end,${text.length}) cursor=${cursor}")
      // before is the replaced length whichever order start and end come in; the editable is not
      // changed here, only reset.
      ime("replace", mapOf("before" to Math.abs(end - start), "text" to text.toString()))
      forget()
      return true
    }

    override fun commitCorrection(correctionInfo: CorrectionInfo?): Boolean {
      trace("commitCorrection")
      ime("correction")
      return super.commitCorrection(correctionInfo)
    }

    override fun commitCompletion(text: CompletionInfo?): Boolean {
      trace("commitCompletion")
      return super.commitCompletion(text)
    }

    override fun performPrivateCommand(action: String?, data: Bundle?): Boolean {
      trace("performPrivateCommand")
      return super.performPrivateCommand(action, data)
    }

    override fun getCursorCapsMode(reqModes: Int): Int {
      trace("getCursorCapsMode")
      // No caps mode in window mode, since the newlines are not text the keyboard should
      // capitalise after.
      return if (window) 0 else super.getCursorCapsMode(reqModes)
    }

    override fun getTextBeforeCursor(length: Int, flags: Int): CharSequence? {
      trace("getTextBeforeCursor($length)")
      return super.getTextBeforeCursor(length, flags)
    }

    override fun getTextAfterCursor(length: Int, flags: Int): CharSequence? {
      trace("getTextAfterCursor($length)")
      return super.getTextAfterCursor(length, flags)
    }

    override fun getSelectedText(flags: Int): CharSequence? {
      trace("getSelectedText")
      return super.getSelectedText(flags)
    }

    override fun beginBatchEdit(): Boolean {
      trace("beginBatchEdit")
      batchDepth++
      return super.beginBatchEdit()
    }

    override fun endBatchEdit(): Boolean {
      trace("endBatchEdit")
      // When the outermost batch ends after forwarded ops, send batchEnd.
      if (batchDepth > 0) batchDepth--
      if (batchDepth == 0 && batchForwarded) {
        batchForwarded = false
        ime("batchEnd")
      }
      return super.endBatchEdit()
    }

    override fun requestCursorUpdates(cursorUpdateMode: Int): Boolean {
      trace("requestCursorUpdates($cursorUpdateMode)")
      return super.requestCursorUpdates(cursorUpdateMode)
    }

    override fun performContextMenuAction(id: Int): Boolean {
      trace("performContextMenuAction")
      return super.performContextMenuAction(id)
    }

    override fun performEditorAction(actionCode: Int): Boolean {
      trace("performEditorAction")
      // An editor action is sent as a soft Enter.
      ime("key", mapOf("key" to "Enter", "ctrl" to false, "alt" to false,
        "shift" to false, "meta" to false, "soft" to true))
      return true
    }

    override fun commitContent(inputContentInfo: InputContentInfo, flags: Int, opts: Bundle?): Boolean {
      trace("commitContent")
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return false
      // Only a keyboard that grants a temporary read permission has it requested and then released
      // after storing.
      val temporary = (flags and InputConnection.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0
      if (temporary) {
        try {
          inputContentInfo.requestPermission()
        } catch (e: Exception) {
          // Ignored; storing the content reports any failure.
        }
      }
      val uri = inputContentInfo.contentUri
      val description = inputContentInfo.description
      // Only the first declared MIME type is passed on; with none, mime is null.
      val mime = (0 until description.mimeTypeCount)
        .map { index -> description.getMimeType(index) }
        .firstOrNull()
      // Store the content off the main thread.
      val view = this@TerminalInputView
      Thread {
        val result = try {
          // A failure is sent as { error } with the exception message, or its class name when the
          // message is null.
          ClipboardImage.store(view.context, uri, mime)
        } catch (e: Exception) {
          mapOf("error" to (e.message ?: e.javaClass.simpleName))
        } finally {
          if (temporary) {
            try {
              inputContentInfo.releasePermission()
            } catch (e: Exception) {
              // Ignored.
            }
          }
        }
        // The result goes back to the main thread before dispatch, since ime reads batch state
        // there.
        view.post { view.ime("content", result) }
      }.start()
      return true
    }

    override fun sendKeyEvent(event: KeyEvent): Boolean {
      trace(
        "sendKeyEvent(" + (if (event.action == KeyEvent.ACTION_DOWN) "down" else "up") +
          " ${NAMED_KEYS[event.keyCode] ?: "char"})"
      )
      // A key event ends any anchoring, so the next caret report re-anchors the window.
      anchored = false
      // ACTION_MULTIPLE with KEYCODE_UNKNOWN carries a character string,
      // committed as text.
      if (event.action == KeyEvent.ACTION_MULTIPLE && event.keyCode == KeyEvent.KEYCODE_UNKNOWN) {
        event.characters?.takeIf { it.isNotEmpty() }?.let { ime("commit", mapOf("text" to it)) }
        return true
      }

      // Soft key downs use the same mapping as hardware keys, with soft set to true.
      if (event.action == KeyEvent.ACTION_DOWN && forwardDown(event.keyCode, event, soft = true)) {
        return true
      }
      // Ups of keys forwarded on down are consumed.
      if (event.action == KeyEvent.ACTION_UP && forwardedDowns.remove(event.keyCode)) {
        return true
      }

      return super.sendKeyEvent(event)
    }
  }
}
