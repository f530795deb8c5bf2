package net.valnovia.mobile

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.MutableContextWrapper
import android.os.Looper
import android.webkit.WebView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowAlertDialog

// The JDK's own TLS serves the stand-in server; Conscrypt's EC parameters break its handshake.
@ConscryptMode(ConscryptMode.Mode.OFF)
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
  companion object {
    const val NEXT = 202612240900L

    // Surefire gives each test class its own JVM, so BuildConfig first reads these settings here.
    @JvmStatic @BeforeClass
    fun server() = UpdateServer.start()
  }

  private val app = RuntimeEnvironment.getApplication() as ValnoviaApp
  private val main get() = shadowOf(Looper.getMainLooper())

  private fun waitFor(done: () -> Boolean) {
    for (i in 0 until 1000) { main.idle(); if (done()) return; Thread.sleep(10) }
    throw AssertionError("timed out")
  }

  /** Runs one check as the app does when it comes to the foreground. */
  private fun check(): Updates.CheckStatus {
    val before = Updates.lastCheck
    Updates.foreground(app, true)
    waitFor { Updates.lastCheck !== before }
    Thread.sleep(50)
    main.idle()
    Updates.foreground(app, false)
    return Updates.lastCheck!!
  }

  @Test
  fun checkStagesActivatesAndConfirmsABuild() {
    UpdateServer.publish(NEXT, notes = listOf("Faster squads"))
    assertEquals("ready", check().type)
    val pending = Updates.pending(app)!!
    assertEquals(NEXT, pending.build)
    assertEquals("7.1.0", pending.version)
    assertEquals("Faster squads", pending.notes.getString(0))

    assertTrue(Updates.activatePending(app))
    assertTrue(Updates.trial(app))
    assertEquals(File(app.filesDir, "bundles/$NEXT"), Updates.currentBundle(app))
    assertNull(Updates.unreadNotes(app))

    val stray = File(app.filesDir, "bundles/7").apply { mkdirs() }
    Updates.confirmed(app)
    assertFalse(Updates.trial(app))
    waitFor { !stray.exists() }
    assertTrue(File(app.filesDir, "bundles/$NEXT/shim/bg-shim.js").isFile)
    assertEquals(NEXT, Updates.unreadNotes(app)!!.build)
    Updates.acknowledgeNotes(app, NEXT)
    assertNull(Updates.unreadNotes(app))
  }

  @Test
  fun rollbackRejectsTheTrialAndRetryBringsItBack() {
    UpdateServer.publish(NEXT)
    check()
    Updates.activatePending(app)
    assertTrue(Updates.rollback(app, "renderer"))
    assertEquals(0L, Updates.activeBuild(app))
    assertFalse(Updates.trial(app))
    val rejection = Updates.lastRejection(app)!!
    assertEquals(NEXT to "renderer", rejection.build to rejection.reason)

    // The rejected build is not offered again by a check within a day.
    assertEquals("rollback", check().type)
    assertNull(Updates.pending(app))
    assertEquals(NEXT, Updates.retry(app, NEXT)!!.build)
    assertNull(Updates.lastRejection(app))
    assertTrue(Updates.activatePending(app, NEXT))
  }

  @Test
  fun checksRefuseForgedCorruptOldAndTooNewManifests() {
    UpdateServer.publish(NEXT, forged = true)
    assertEquals("signature", check().error)
    UpdateServer.publish(NEXT, corrupt = true)
    assertEquals("integrity", check().error)
    UpdateServer.publish(202612080901L)
    assertEquals("current", check().type)
    UpdateServer.publish(NEXT, minHost = 20)
    val apk = check()
    assertEquals("needs_apk" to "https://app.example/valnovia.apk", apk.type to apk.apkUrl)
    assertNull(Updates.pending(app))
  }

  @Test
  @Config(shadows = [ShadowWebViewFeature::class, ShadowWebViewCompat::class])
  fun theActivityOffersAPendingUpdateAppliesItAndConfirmsItOnceThePageBoots() {
    UpdateServer.publish(NEXT, notes = listOf("Faster squads"))
    val before = Updates.lastCheck
    // The start creates the host, which stamps the bundle state, and its foreground runs a check.
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    waitFor { Updates.lastCheck !== before }
    assertEquals("ready", Updates.lastCheck!!.type)
    val host = app.currentHost!!

    // The page the host would attach once ready; back in the foreground, the pending build is offered.
    controller.pause().stop()
    app.page = ExtensionHost.Tab(1, WebView(MutableContextWrapper(app)), true)
    controller.restart().start().resume()
    val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    assertEquals(app.getString(R.string.update_ready_text, "7.1.0"), shadowOf(dialog).message)
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    // The page is reset and shown again from the new build, whose host then stops at its asset
    // loader's hidden path (shared/BUILD.md).
    assertThrows(IllegalArgumentException::class.java) { main.idle() }

    assertEquals(NEXT, Updates.activeBuild(app))
    assertTrue(Updates.trial(app))
    assertNull(app.page)
    assertNull(app.currentHost)
    assertTrue(host.closed)
    assertEquals("update" to "updateDialog", app.nextLoadReason to app.nextLoadFrom)

    // Back in the foreground, a shown page that has not booted leaves the trial on; once booted, it
    // ends the trial and the build's notes show.
    controller.pause().stop()
    val page = ExtensionHost.Tab(2, WebView(MutableContextWrapper(app)), true).also { app.page = it }
    controller.restart().start().resume()
    assertTrue(Updates.trial(app))
    controller.pause().stop()
    page.booted = true
    controller.restart().start().resume()
    assertFalse(Updates.trial(app))
    val notes = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
    assertEquals(app.getString(R.string.update_notes_title, "7.1.0") to "Faster squads", notes.title to notes.message)
    controller.pause().stop().destroy()
  }
}
