/*
 * The launcher: shows `starting`, starts the extension host and attaches the page WebView as the
 * visible tab, which ValnoviaApp keeps across Activities. It tells ValnoviaApp and Updates when
 * the app comes to the foreground and leaves it, and offers a pending update and unread notes.
 */
package net.valnovia.mobile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.MutableContextWrapper
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.json.JSONObject

class MainActivity : Activity() {
  private val app get() = application as ValnoviaApp

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // From Android 13 the extension's notifications show only once the user grants them.
    if (Build.VERSION.SDK_INT >= 33 &&
      checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
    show()
  }

  /** Shows the page, starting the host first when it is not ready. */
  private fun show() {
    val text = TextView(this).apply { setText(R.string.starting) }
    setContentView(text)
    if (!ExtensionHost.isSupported) return text.setText(R.string.webview_update_required)
    val host = app.host
    host.openExternal = { ExternalLinks.open(this, it) }
    host.onUpdateAction = { action, build ->
      when (action) {
        "apply" -> apply(build)
        "automationStopping" -> app.stoppedToast = true
      }
    }
    host.onRendererFailure = { reason ->
      if (app.currentHost === host) {
        app.resetPage(if (Updates.rollback(this, reason, app.page?.url)) "rollback" else "renderer_failure", "onRenderProcessGone")
        show()
      }
    }
    host.start { error ->
      if (app.currentHost !== host || isDestroyed) return@start
      if (error != null) return@start text.setText(getString(R.string.start_failed, error))
      val tab = app.page ?: host.attachTab(WebView(MutableContextWrapper(this)), true).also { app.page = it }
      (tab.webView.context as MutableContextWrapper).baseContext = this
      (tab.webView.parent as? ViewGroup)?.removeView(tab.webView)
      setContentView(tab.webView)
      offer()
    }
  }

  override fun onStart() {
    super.onStart()
    app.foreground = true
    Updates.foreground(this, true)
    Updates.trialForeground(this, true)
    offer()
  }

  override fun onStop() {
    app.foreground = false
    Updates.foreground(this, false)
    Updates.trialForeground(this, false)
    app.stopForBackground()
    super.onStop()
  }

  override fun onDestroy() {
    app.releaseActivity()
    super.onDestroy()
  }

  /** Confirms a trial once the shown page has booted, then offers a pending update or the new notes. */
  private fun offer() {
    val tab = app.page ?: return
    if (tab.booted) Updates.confirmed(this)
    Updates.pending(this)?.let { next ->
      // The bundle's own update UI is used where the page can show it.
      if (tab.doc != null) return app.host.showUpdateUi(tab, JSONObject()
        .put("build", next.build).put("version", next.version).put("notes", next.notes))
      AlertDialog.Builder(this).setTitle(R.string.update_ready_title)
        .setMessage(getString(R.string.update_ready_text, next.version))
        .setPositiveButton(R.string.update_apply) { _, _ -> apply(next.build) }
        .setNegativeButton(R.string.update_dismiss, null).show()
      return
    }
    Updates.unreadNotes(this)?.let { done ->
      val notes = (0 until done.notes.length()).joinToString("\n") { done.notes.optString(it) }
      AlertDialog.Builder(this).setTitle(getString(R.string.update_notes_title, done.version))
        .setMessage(notes.ifEmpty { getString(R.string.update_notes_empty) })
        .setPositiveButton(android.R.string.ok, null)
        .setOnDismissListener { Updates.acknowledgeNotes(this, done.build) }.show()
      return
    }
    Updates.lastCheck?.takeIf { it.type == "needs_apk" && it.apkUrl != null }?.let { check ->
      AlertDialog.Builder(this).setMessage(R.string.update_available)
        .setPositiveButton(R.string.update_apply) { _, _ -> ExternalLinks.open(this, check.apkUrl!!) }
        .setNegativeButton(R.string.update_dismiss, null).show()
    }
  }

  /** Applies the pending build once the page is idle, asking first to stop a running operation. */
  private fun apply(build: Long) {
    val tab = app.page ?: return
    val host = app.host
    host.probeUpdate(tab) { state ->
      if (state?.busy != true) return@probeUpdate install(build)
      AlertDialog.Builder(this).setMessage(R.string.update_operation_active)
        .setPositiveButton(R.string.update_stop_confirmation) { _, _ ->
          host.probeUpdate(tab, true) { install(build) }
        }
        .setNegativeButton(R.string.update_dismiss, null).show()
    }
  }

  private fun install(build: Long) {
    app.host.dismissUpdateDialog(app.page) { }
    if (!Updates.activatePending(this, build)) return
    app.resetPage("update", "updateDialog")
    show()
  }
}
