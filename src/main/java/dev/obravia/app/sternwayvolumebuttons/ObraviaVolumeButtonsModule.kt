package dev.obravia.app.sternwayvolumebuttons

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.view.KeyEvent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlin.math.sqrt

class ObraviaVolumeButtonsModule : Module() {
  
  private var shakeWanted = false
  private var shakeRegistered = false
  private var foreground = true
  private var lastShakeAt = 0L

  private val shakeListener = object : SensorEventListener {
    override fun onSensorChanged(event: SensorEvent) {
      // Magnitude of the accelerometer vector in units of standard gravity; a phone at rest reads
      // about 1.0, so only sharp motion passes the threshold.
      val g = sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]) / SensorManager.GRAVITY_EARTH
      if (g < SHAKE_THRESHOLD_G) return
      val now = SystemClock.elapsedRealtime()
      // Debounce: one shake gesture produces many samples above threshold, and this keeps it to at
      // most one onShake per 500 ms.
      if (now - lastShakeAt < SHAKE_DEBOUNCE_MS) return
      lastShakeAt = now
      sendEvent("onShake", emptyMap<String, Any>())
    }
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
  }

  @Synchronized
  private fun syncShake() {
    // The sensor stays registered only while JS asked for shake and the activity is in the
    // foreground; every state change funnels through here.
    val want = shakeWanted && foreground
    // Makes repeated calls a no-op, so registerListener is never called twice for one listener.
    if (want == shakeRegistered) return
    val manager = appContext.reactContext?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
      ?: return
    if (want) {
      // With no accelerometer the module stays unregistered and never emits onShake.
      val sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) ?: return
      // registerListener can return false, which leaves shakeRegistered false so a later sync
      // retries.
      shakeRegistered = manager.registerListener(shakeListener, sensor, SensorManager.SENSOR_DELAY_UI)
    } else {
      manager.unregisterListener(shakeListener)
      shakeRegistered = false
    }
  }

  override fun definition() = ModuleDefinition {
    Name("ObraviaVolumeButtons")

    Events("onVolumeButton", "onShake")

    Function("reportVolumeButton") { direction: String ->
      sendEvent("onVolumeButton", mapOf("direction" to direction))
    }

    Function("setShakeEnabled") { enabled: Boolean ->
      shakeWanted = enabled
      syncShake()
    }

    OnActivityEntersForeground {
      foreground = true
      syncShake()
    }

    OnActivityEntersBackground {
      foreground = false
      syncShake()
    }

    OnCreate { instance = this@ObraviaVolumeButtonsModule }

    OnDestroy {
      shakeWanted = false
      syncShake()
      // Clears the shared reference only if it still points at this module, so a newer instance
      // created first is not dropped.
      if (instance === this@ObraviaVolumeButtonsModule) instance = null
    }

    OnStartObserving { observing = true }
    OnStopObserving { observing = false }
  }

  companion object {
    // Raw KeyEvent bridge:
    //   - We hold a reference to the live module instance and a `observing` flag
    //     so the caller can ask "is anyone listening?" before deciding whether
    //     to consume a key event.
    //   - When a key event arrives, the caller invokes `handleKeyEvent(event)`,
    //     which emits the JS event AND returns `true` only when the event was
    //     actually consumed (i.e. listener is attached + key is volume).
    @Volatile private var instance: ObraviaVolumeButtonsModule? = null

    @Volatile private var observing: Boolean = false

    // Companion `@JvmStatic` so callers can reach us without needing an
    // instance handle. Returns true when this module wanted to consume the
    // event.
    @JvmStatic
    fun handleKeyEvent(event: KeyEvent): Boolean {
      val module = instance ?: return false
      if (!observing) return false
      val direction =
        when (event.keyCode) {
          KeyEvent.KEYCODE_VOLUME_DOWN -> "down"
          KeyEvent.KEYCODE_VOLUME_UP -> "up"
          else -> return false
        }
      // Only emit on ACTION_DOWN — ACTION_UP events would double the
      // JS-side callback for each press.
      if (event.action == KeyEvent.ACTION_DOWN) {
        module.sendEvent("onVolumeButton", mapOf("direction" to direction))
      }
      // Returns true for both ACTION_DOWN and ACTION_UP of a volume key, so the caller consumes
      // the whole press even though only the down edge emits.
      return true
    }

    private const val SHAKE_THRESHOLD_G = 2.7f
    private const val SHAKE_DEBOUNCE_MS = 500L
  }
}
