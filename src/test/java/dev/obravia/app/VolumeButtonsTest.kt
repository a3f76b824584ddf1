package dev.obravia.app

import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.KeyEvent
import dev.obravia.app.sternwayvolumebuttons.ObraviaVolumeButtonsModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VolumeButtonsTest {
  private val host = Host(ObraviaVolumeButtonsModule())

  private fun key(action: Int, code: Int) = ObraviaVolumeButtonsModule.handleKeyEvent(KeyEvent(action, code))

  @Test
  fun volumeKeysAreTakenOnlyWhileObserved() {
    host.module.fire("OnStopObserving")
    assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
    host.module.fire("OnStartObserving")
    assertFalse(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A))
    assertTrue(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN))
    assertEquals(0, host.named("onVolumeButton").size)
    assertTrue(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN))
    host.call("reportVolumeButton", "up")
    assertEquals(listOf("down", "up"), host.named("onVolumeButton").map { it!!["direction"] })
  }

  @Test
  fun shakeIsHeardInTheForegroundAndDebounced() {
    val sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager::class.java))
    val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    sensors.addSensor(accelerometer)
    host.call("setShakeEnabled", true)
    host.module.fire("OnActivityEntersBackground")
    assertEquals(0, sensors.listeners.size)
    host.module.fire("OnActivityEntersForeground")
    assertEquals(1, sensors.listeners.size)

    ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    val shake = SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(30f, 0f, 0f)).build()
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, 9.8f)).build())
    sensors.sendSensorEventToListeners(shake)
    ShadowSystemClock.advanceBy(Duration.ofMillis(400))
    sensors.sendSensorEventToListeners(shake)
    assertEquals(1, host.named("onShake").size)
    ShadowSystemClock.advanceBy(Duration.ofMillis(200))
    sensors.sendSensorEventToListeners(shake)
    assertEquals(2, host.named("onShake").size)

    host.call("setShakeEnabled", false)
    assertEquals(0, sensors.listeners.size)
  }
}
