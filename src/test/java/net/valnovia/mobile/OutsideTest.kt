package net.valnovia.mobile

import android.content.Intent
import android.net.Uri
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OutsideTest {
  private val app = RuntimeEnvironment.getApplication()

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
    val http = NativeHttp(app, hostPermissionHosts(org.json.JSONObject(app.assets.open("ext/manifest.json").reader().readText())))
    val errors = ArrayList<String?>()
    for (url in listOf("http://www.futbin.com/", "https://evil.example/", "not a url"))
      http.execute("1", url, "GET", JSONArray(), null, "follow") { _, error -> errors.add(error) }
    assertEquals(listOf("HOST_NOT_ALLOWED", "HOST_NOT_ALLOWED", "BAD_URL"), errors)
  }
}
