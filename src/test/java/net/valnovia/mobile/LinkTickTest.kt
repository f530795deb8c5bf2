package net.valnovia.mobile

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LinkTickTest {
  private val host = ExtensionHost(RuntimeEnvironment.getApplication())
  private val link = ExtensionHost::class.java.getDeclaredField("bgLink")
    .apply { isAccessible = true }.get(host) as ExtensionHost.Link

  /** Runs on the host's codec thread and waits for it. */
  private fun codec(block: () -> Unit) {
    val done = CountDownLatch(1)
    host.onCodec { block(); done.countDown() }
    assertTrue(done.await(5, TimeUnit.SECONDS))
  }

  private fun tick() {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Bridge.STALL_MS))
    codec {}
  }

  @Test
  fun bodyGoesOutFourPiecesAtATimeThroughTicks() {
    val source = Segments.Builder().add("x".repeat(Bridge.PIECE * 9 + 1)).build()
    lateinit var body: ExtensionHost.OutBody
    codec { body = link.start(JSONObject(), source) }
    assertEquals(4, body.sent)
    assertTrue(link.stall is LinkTick)
    tick()
    assertEquals(8, body.sent)
    tick(); tick()
    assertEquals(10, body.sent)
    assertTrue(body.done)
    assertNull(link.open)
    assertNull(link.stall)
    assertTrue(shadowOf(Looper.getMainLooper()).isIdle)
  }

  @Test
  fun closedHostStopsTheTick() {
    codec { link.start(JSONObject(), Segments.Builder().add("x".repeat(Bridge.PIECE * 6)).build()) }
    host.close()
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
    assertEquals(4, link.open!!.sent)
  }
}
