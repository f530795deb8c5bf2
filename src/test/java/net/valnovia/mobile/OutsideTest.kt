package net.valnovia.mobile

import android.content.Intent
import android.net.Uri
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast

// The JDK's own TLS serves the local server; Conscrypt's EC parameters break its handshake.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class OutsideTest {
  private val app = RuntimeEnvironment.getApplication()
  /** The hosts ExtensionHost gives NativeHttp: those of the built-in manifest. */
  private val allowed get() =
    hostPermissionHosts(org.json.JSONObject(app.assets.open("ext/manifest.json").reader().readText()))

  @Test
  fun linksOpenInACustomTabOrAViewer() {
    ExternalLinks.open(app, "https://t.me/valnovia")
    val tab = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, tab.action)
    assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))
    ExternalLinks.open(app, "mailto:help@valnovia.example")
    val mail = shadowOf(app).nextStartedActivity
    assertEquals("mailto", mail.data!!.scheme)
    assertFalse(mail.hasExtra("android.support.customtabs.extra.SESSION"))
    assertTrue(ExternalLinks.leavesApp(Uri.parse("https://WWW.YouTube.com/watch")))
    assertFalse(ExternalLinks.leavesApp(Uri.parse("https://www.futbin.com/")))
    assertTrue(ExternalLinks.isFutbinSquad("https://www.futbin.com/27/squad/123?x=1"))
    assertFalse(ExternalLinks.isFutbinSquad("http://www.futbin.com/27/squad/123"))
  }

  @Test
  fun httpRefusesOtherSchemesHostsAndBadUrls() {
    val http = NativeHttp(app, allowed)
    val errors = ArrayList<String?>()
    for (url in listOf("http://www.futbin.com/", "https://evil.example/", "not a url"))
      http.execute("1", url, "GET", JSONArray(), null, "follow") { _, error -> errors.add(error) }
    assertEquals(listOf("HOST_NOT_ALLOWED", "HOST_NOT_ALLOWED", "BAD_URL"), errors)
  }

  @Test
  fun httpReturnsResponsesOfAllowedHostsAndAborts() {
    val arrived = CountDownLatch(1)
    val release = CountDownLatch(1)
    val server = LocalHttps.serve { exchange ->
      if (exchange.requestURI.path == "/slow") { arrived.countDown(); release.await(10, SECONDS) }
      val body = (exchange.requestMethod + " " + exchange.requestBody.readBytes().decodeToString()).toByteArray()
      exchange.responseHeaders.add("X-Echo", exchange.requestHeaders.getFirst("X-Test"))
      exchange.sendResponseHeaders(201, body.size.toLong())
      exchange.responseBody.write(body)
    }
    val base = "https://localhost:${server.address.port}"
    val http = NativeHttp(app, allowed + "localhost")
    val results = LinkedBlockingQueue<Pair<NativeHttp.Result?, String?>>()
    val done = { result: NativeHttp.Result?, error: String? -> results.put(result to error) }
    val headers = JSONArray().put(JSONArray().put("X-Test").put("yes"))
    http.execute("1", "$base/echo", "GET", headers, null, "follow", done)
    val get = results.poll(10, SECONDS)!!.first!!
    assertEquals(201 to "GET ", get.status to get.body)
    assertTrue((0 until get.headers.length()).any { get.headers.getJSONArray(it).join("=") == "\"X-echo\"=\"yes\"" })
    http.execute("2", "$base/echo", "POST", headers, "squad=1", "follow", done)
    assertEquals("POST squad=1", results.poll(10, SECONDS)!!.first!!.body)

    http.execute("3", "$base/slow", "GET", JSONArray(), null, "follow", done)
    assertTrue(arrived.await(10, SECONDS))
    http.abort("3")
    assertTrue(results.poll(10, SECONDS)!!.second!!.startsWith("NETWORK: "))
    release.countDown()
    server.stop(0)
  }

  @Test
  fun downloadsSaveThroughMediaStoreAndToastTheOutcome() {
    val media = Robolectric.setupContentProvider(MediaRows::class.java, "media")
    Downloads.save(app, "squad.json", "application/json", "{}".toByteArray())
    Downloads.save(app, "team.png", "image/png", byteArrayOf(1, 2, 3))
    assertEquals(listOf("squad.json", "team.png"), media.rows.map { it.first.getAsString("_display_name") })
    assertEquals("Download/VALNOVIA", media.rows[0].first.getAsString("relative_path"))
    assertEquals(listOf("{}", "\u0001\u0002\u0003"), media.rows.map { it.second.readText() })
    assertEquals(app.getString(R.string.download_saved, "team.png"), ShadowToast.getTextOfLatestToast())
    media.refuse = true
    Downloads.save(app, "lost.json", "application/json", "{}".toByteArray())
    assertEquals(app.getString(R.string.download_failed, "lost.json"), ShadowToast.getTextOfLatestToast())
  }
}
