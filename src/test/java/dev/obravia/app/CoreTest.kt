package dev.obravia.app

import dev.obravia.app.sternwaycore.ObraviaCoreModule
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreTest {
  @Test
  fun sessionCarriesMessagesUntilClosed() {
    val host = Host(ObraviaCoreModule())
    host.call("send", "ls -l")
    assertEquals(listOf(mapOf("message" to "ls -l")), host.named("onMessage"))
    host.call("close")
    host.call("send", "after close")
    assertEquals(1, host.named("onMessage").size)
    assertEquals("stand-in", host.call("version"))
  }
}
