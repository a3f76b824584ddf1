// Stand-in for Expo's module runtime: the promise an AsyncFunction settles. The host reads how it
// was settled.
package expo.modules.kotlin

class Promise {
  var settled = false
    private set
  var value: Any? = null
    private set
  var code: String? = null
    private set
  var message: String? = null
    private set

  fun resolve(value: Any? = null) {
    check(!settled) { "The promise is already settled" }
    settled = true
    this.value = value
  }

  fun reject(code: String, message: String?, cause: Throwable?) {
    check(!settled) { "The promise is already settled" }
    settled = true
    this.code = code
    this.message = message
  }

  /** The resolved value; a rejection or a pending promise throws. */
  fun result(): Any? {
    check(settled) { "The promise is still pending" }
    if (code != null) throw IllegalStateException("$code: $message")
    return value
  }
}
