package net.valnovia.mobile

import android.Manifest
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class StartTest {
  private val main get() = shadowOf(Looper.getMainLooper())

  private fun shown(activity: MainActivity) =
    (activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as TextView).text.toString()

  @Test
  fun withoutTheEngineAsksForAWebViewUpdate() {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    assertEquals(activity.getString(R.string.webview_update_required), shown(activity))
    assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
  }

  @Test
  @Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class])
  fun startLoadsTheShimAndTimesOutWithoutReady() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity = controller.get()
    assertNull(shadowOf(activity).lastRequestedPermission)
    val app = activity.application as ValnoviaApp
    assertEquals(activity.getString(R.string.starting), shown(activity))
    val host = app.currentHost!!
    assertEquals("7.0.1", host.extensionVersion)
    val bg = ExtensionHost::class.java.getDeclaredField("bg").apply { isAccessible = true }.get(host) as WebView
    assertTrue(ShadowWebViewCompat.scripts[bg]!!.single().startsWith("globalThis.__SQ_BOOT = "))
    val url = shadowOf(bg).lastLoadedUrl
    assertTrue(url.startsWith("https://appassets.androidplatform.net/shim/bg/index.html?v="))

    // The background's client serves the shim page from the assets.
    val page = shadowOf(bg).webViewClient.shouldInterceptRequest(bg, object : WebResourceRequest {
      override fun getUrl() = Uri.parse(url)
      override fun isForMainFrame() = true
      override fun isRedirect() = false
      override fun hasGesture() = false
      override fun getMethod() = "GET"
      override fun getRequestHeaders() = emptyMap<String, String>()
    })!!
    assertEquals("text/html", page.mimeType)
    assertTrue(page.data.bufferedReader().readText().contains("/shim/bg-shim.js"))

    // A frame reaches the host through the kept listener; an envelope of no known kind is refused (its abort frame, keys hidden).
    val replies = ArrayList<String>()
    val proxy = object : JavaScriptReplyProxy() {
      override fun postMessage(message: String) { replies.add(message) }
      override fun postMessage(message: ByteArray) {}
    }
    ShadowWebViewCompat.listeners[bg]!![ExtensionHost.BRIDGE]!!.onPostMessage(
      bg, WebMessageCompat("""{"":""}"""), Uri.parse(ExtensionHost.ASSET_ORIGIN), true, proxy)
    for (i in 0 until 50) { if (replies.isNotEmpty()) break; Thread.sleep(20); main.idle() }
    assertEquals("""{"":""}""", replies.single())

    // No ready can arrive: the host fails after its 30 s.
    main.idleFor(Duration.ofSeconds(30))
    assertEquals(ExtensionHost.State.FAILED, host.state)
    assertEquals(activity.getString(R.string.start_failed, "BACKGROUND_TIMEOUT"), shown(activity))

    // Background and back drive the foreground flag; destroying rebinds the host's callbacks.
    controller.pause().stop()
    assertEquals(false, app.foreground)
    controller.restart().start().resume()
    assertEquals(true, app.foreground)
    controller.pause().stop().destroy()
    host.onUpdateAction("automationStopping", 0)
    assertTrue(app.stoppedToast)
  }
}
