/*
 * Each test loads its own core module through Host. Effects are read either from the recorded
 * events or from Robolectric's Wi-Fi shadow, whose active lock count shows how many multicast
 * locks are held.
 */
package dev.obravia.app

import android.net.wifi.WifiManager
import dev.obravia.app.sternwaycore.ObraviaCoreModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoreTest {
  @Test
  fun sessionCarriesMessagesUntilClosed() {
    val host = Host(ObraviaCoreModule())
    host.call("send", "ls -l")
    assertEquals(listOf(mapOf("message" to "ls -l")), host.named("onMessage"))
    host.call("close")
    host.call("send", "after close")
    // The send after close emits nothing, so only the first message is recorded.
    assertEquals(1, host.named("onMessage").size)
    assertEquals("stand-in", host.call("version"))
  }

  @Test
  fun multicastLockIsHeldOnceAndReleased() {
    val host = Host(ObraviaCoreModule())
    val wifi = shadowOf(RuntimeEnvironment.getApplication().getSystemService(WifiManager::class.java))
    host.call("setMulticastLock", true)
    host.call("setMulticastLock", true)
    // A second true call with the lock already held takes no further lock.
    assertEquals(1, wifi.activeLockCount)
    host.call("setMulticastLock", false)
    assertEquals(0, wifi.activeLockCount)
  }
}
