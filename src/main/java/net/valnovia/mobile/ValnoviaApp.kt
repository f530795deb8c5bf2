/*
 * Keeps the page, its extension host and the flags that coordinate updates at application level.
 * The host getter creates a host on first use and caches it in currentHost until resetPage closes
 * it. resetPage clears the page and the probe flag and records why the next load happens.
 * releaseActivity rewires a WebView and host that outlive the Activity. stopForBackground
 * repeatedly probes the host while in the background and resets the page once a pending update is
 * activated. Callbacks compare the captured host with currentHost so that results from a replaced
 * host are dropped.
 */
package net.valnovia.mobile

import android.app.Application
import android.content.MutableContextWrapper
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup

// Process-scoped owner of the single page and the extension host that
// serves it. The Activity only attaches and detaches the WebView.
class ValnoviaApp : Application() {
  var page: ExtensionHost.Tab? = null
  /**
   * Set on the first host creation and never cleared, so only the first host in the process uses
   * the active bundle.
   */
  private var initialized = false
  /**
   * While true, stopForBackground returns at once, and a running background probe ends without
   * retrying or resetting.
   */
  var foreground = false

  var currentHost: ExtensionHost? = null
    private set
  val host: ExtensionHost get() {
    var current = currentHost
    if (current == null) {
      // The first host starts from the active bundle; later ones from
      // the current bundle.
      current = ExtensionHost(
        this,
        if (initialized) Updates.currentBundle(this) else Updates.activeBundle(this),
      )
      initialized = true
      currentHost = current
    }
    return current
  }
  // Only one update probe runs at a time.
  var probeRunning = false
  /**
   * Set to true by the background update callback or by a probe that reports stopped, and never
   * cleared in this class.
   */
  var stoppedToast = false

  private val main = Handler(Looper.getMainLooper())

  var nextLoadReason = "cold_start"
    private set
  var nextLoadFrom = "onCreate"
    private set

  // Called when the Activity goes away while the process lives on: the
  // WebView is detached and rebased onto the application, and the host's
  // callbacks are switched to ones that need no Activity.
  fun releaseActivity() {
    page?.webView?.let { view ->
      view.webChromeClient = null
      (view.parent as? ViewGroup)?.removeView(view)
      (view.context as MutableContextWrapper).baseContext = this
    }
    val engine = currentHost
    engine?.openExternal = { }
    engine?.onUpdateAction = { action, _ -> if (action == "automationStopping") stoppedToast = true }
    engine?.onRendererFailure = { reason ->
      // A failure reported by a host that has since been replaced is ignored.
      if (currentHost === engine) {
        resetPage(if (Updates.rollback(this, reason, page?.url)) "rollback" else "renderer_failure", "onRenderProcessGone")
      }
    }
  }

  // Tears down the page and its host; the next load records the given
  // reason and origin.
  fun resetPage(reason: String, from: String) {
    val oldPage = page
    val oldHost = currentHost
    oldPage?.let { shown ->
      oldHost?.detachTab(shown)
      (shown.webView.parent as? ViewGroup)?.removeView(shown.webView)
      shown.webView.destroy()
    }
    page = null
    oldHost?.close()
    currentHost = null
    // A probe still running on the old host would never clear this flag, because its callback
    // returns early once the host is replaced.
    probeRunning = false
    nextLoadReason = reason
    nextLoadFrom = from
  }

  // While in the background, waits until the page is idle, then applies
  // a pending update by resetting the page.
  fun stopForBackground() {
    if (foreground) return
    val shown = page ?: return
    val engine = currentHost ?: return
    if (probeRunning) {
      // Waits for the running probe to finish by retrying every 200 ms.
      main.postDelayed({ stopForBackground() }, 200)
      return
    }
    probeRunning = true
    engine.probeUpdate(shown, true) { status ->
      // A probe answered after its host was replaced is stale.
      if (currentHost !== engine) return@probeUpdate
      probeRunning = false
      stoppedToast = stoppedToast || status?.stopped == true
      // Polling stops if the app returned to the foreground or the page was replaced while the
      // probe ran.
      if (foreground || page !== shown) return@probeUpdate
      // A null or busy status retries after 500 ms. If there is no pending update to activate,
      // polling ends without a reset.
      if (status == null || status.busy) main.postDelayed({ stopForBackground() }, 500)
      else if (Updates.activatePending(this)) {
        Log.i(ExtensionHost.TAG, "page load reason=background_update from=stopForBackground deferred=true")
        resetPage("background_update", "stopForBackground")
      }
    }
  }
}
