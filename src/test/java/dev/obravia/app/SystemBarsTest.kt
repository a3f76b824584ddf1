package dev.obravia.app

import android.view.WindowManager.LayoutParams.FLAG_SECURE
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import dev.obravia.app.sternwaysystembars.ImeInsetsView
import dev.obravia.app.sternwaysystembars.NativeCrashRecorder
import dev.obravia.app.sternwaysystembars.ObraviaSystemBarsModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SystemBarsTest {
  private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  private val host = Host(ObraviaSystemBarsModule(), activity)

  private fun secure() = activity.window.attributes.flags and FLAG_SECURE != 0

  @Test
  fun navigationBarIcons() {
    val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
    host.call("setNavigationBarStyle", true)
    assertEquals(false, bars.isAppearanceLightNavigationBars)
    host.call("setNavigationBarStyle", false)
    assertEquals(true, bars.isAppearanceLightNavigationBars)
  }

  @Test
  fun secureScreenFollowsTheSwitchesAndTheActivity() {
    host.call("setSecureScreen", true)
    assertTrue(secure())
    host.module.fire("OnActivityEntersBackground")
    host.module.fire("OnActivityEntersForeground")
    assertTrue(secure())
    host.call("setSecureScreen", false)
    assertEquals(false, secure())
    // From API 33 on, hiding the app while away is left to the recents screenshot switch.
    host.call("setSecureWhenAway", true)
    host.module.fire("OnActivityEntersBackground")
    assertEquals(false, secure())
  }

  @Test
  fun imeInsetsAreSentInDpOnChange() {
    RuntimeEnvironment.setQualifiers("+xxhdpi")
    val view = host.module.createView(ImeInsetsView::class)
    val insets = WindowInsetsCompat.Builder()
      .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 840))
      .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 63))
      .build()
    // Through MainActivity's window, as the app lays it out.
    activity.setContentView(view)
    host.events.clear() // the report the view forces when it is attached
    ViewCompat.dispatchApplyWindowInsets(activity.window.decorView, insets)
    ViewCompat.dispatchApplyWindowInsets(activity.window.decorView, insets)
    assertEquals(listOf(mapOf("ime" to 280f, "navBar" to 21f)), host.named("onImeInsets"))
  }

  @Test
  fun uncaughtExceptionLeavesCrashRecord() {
    // The recorder is installed once a process; installed again here, it writes into this test's files.
    NativeCrashRecorder::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(null, false)
    host.module.fire("OnCreate")
    val crash = RuntimeException("boom")
    Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
    val record = File(RuntimeEnvironment.getApplication().filesDir, NativeCrashRecorder.FILE_NAME).readText()
    assertTrue(record.contains("thread: ${Thread.currentThread().name}") && record.contains("RuntimeException: boom"))
    assertEquals(crash, seen)
  }

  companion object {
    var seen: Throwable? = null

    init {
      // The handler that was there before the module's recorder, which the recorder hands on to.
      Thread.setDefaultUncaughtExceptionHandler { _, e -> seen = e }
    }
  }
}
