package net.valnovia.mobile

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.io.File
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Hosts the extension in WebViews: one background document and a content-script
 * document per tab. The host and the documents exchange framed JSON over web message
 * listeners; large values travel as bodies split into pieces, decoded and encoded on
 * the codec thread, while WebViews are only touched on the UI thread.
 */
class ExtensionHost(
    private val app: Context,
    private val bundleDir: File? = Updates.activeBundle(app),
) {
    companion object {
        const val TAG = "ValnoviaHost"
        const val EXTENSION_ID = "squadoramobile00000000000000000"
        const val ASSET_HOST = "appassets.androidplatform.net"
        const val ASSET_ORIGIN = "https://$ASSET_HOST"
        const val EXTENSION_BASE = "$ASSET_ORIGIN/ext/"
        const val BRIDGE = "ValnoviaNative"

        /** Whether this WebView supports what the host needs. */
        val isSupported: Boolean get() =
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) &&
            WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
    }

    enum class State { IDLE, STARTING, READY, FAILED }

    /** Where a tab frame came from. */
    private class From(val origin: Uri?, val proxy: JavaScriptReplyProxy?, val view: WebView?)

    /** One side of the bridge: the background or one tab. Outgoing frames queue in order;
     *  an open body keeps at most four unacknowledged pieces in flight. */
    internal inner class Link(
        val side: String,
        val tab: Tab?,
        private val deliver: (String) -> Unit,
    ) {
        /** Set when the tab is detached; frames still arriving for it are ignored. */
        @Volatile var dead = false
        val alive = { !closed && !dead }
        /** Pieces of a refused body that are still to be skipped. */
        var drain = 0
        /** Set while an abandoned body may still be in flight; sending pauses until it clears. */
        private var held = 0L
        internal val sending = ArrayList<Any>()
        internal var open: OutBody? = null
        /** The body currently arriving on this link. */
        var receiving: InBody? = null
        internal var stall: Runnable? = null

        /** Queues a body: its marker, its envelope and the end marker. The pieces follow the
         *  envelope once it has been delivered. */
        fun start(envelope: JSONObject, source: BodySource?): OutBody {
            val body = OutBody(envelope, source)
            envelope.put("", secret)
            sending.add(body)
            sending.add(envelope.toString())
            sending.add(CLOSE)
            if (stall == null) {
                // Keeps sending while a body is open or queued, for pieces that were not ready yet.
                val tick = LinkTick(this@ExtensionHost, this)
                stall = tick
                main.postDelayed(tick, Bridge.STALL_MS)
            }
            flush()
            return body
        }

        /** A small message queues whole, behind whatever is already queued. */
        fun frame(message: JSONObject) {
            message.put("", secret)
            sending.add(message.toString())
            flush()
        }

        fun flush() {
            if (held != 0L) return
            while (sending.isNotEmpty()) {
                val body = open
                if (body != null) {
                    while (!body.done) {
                        if (body.sent - body.acked >= Bridge.WINDOW) return
                        // Nothing ready yet: a later offer or tick flushes again.
                        val piece = body.next() ?: return
                        deliver(piece)
                        body.sent++
                    }
                    // The end marker of the finished body is at the head.
                    open = null
                    sending.removeAt(0)
                    continue
                }
                val head = sending[0]
                if (head === CLOSE) { sending.removeAt(0); continue }
                if (head is OutBody) {
                    open = head
                    sending.removeAt(0)
                    deliver(sending.removeAt(0) as String)
                    head.started = true
                    continue
                }
                deliver(head as String)
                sending.removeAt(0)
            }
        }

        fun ack(seq: String, n: Int) {
            val body = open ?: return
            if (body.seq != seq) return
            body.acked = maxOf(body.acked, n)
            flush()
        }

        /** Withdraws a relayed body whose source failed. A body that has not started is
         *  removed from the queue; otherwise sending pauses so the receiver can time it out. */
        fun abandon(message: OutBody) {
            val at = sending.indexOf(message)
            if (at >= 0) {
                sending.removeAt(at + 2)
                sending.removeAt(at + 1)
                sending.removeAt(at)
            } else {
                val behind = sending.indexOf(CLOSE)
                if (behind >= 0) sending.removeAt(behind)
                open = null
                held = SystemClock.uptimeMillis()
                main.postDelayed({ onCodec { held = 0; flush() } }, 31_000L)
            }
            flush()
        }
    }

    /** A body going out on a link: its pieces come from a source, or are offered one by
     *  one as they arrive when the body is relayed. */
    internal inner class OutBody(val envelope: JSONObject, val source: BodySource?) {
        val seq: String = envelope.optString("")
        val n: Int = source?.pieces ?: envelope.optInt("")
        var sent = 0
        var acked = 0
        /** Set once the envelope has been delivered. */
        var started = false
        private var finished = false
        private val waiting = ArrayDeque<String>()

        val done get() = if (source != null) sent >= n else finished && waiting.isEmpty()
        fun offer(piece: String) { waiting.addLast(piece) }
        fun finish() { finished = true }
        /** The next piece to send: from the source, or the next relayed one. */
        fun next(): String? {
            if (sent >= n) return null
            return source?.piece(sent) ?: waiting.removeFirstOrNull()
        }
    }

    /** What happens to an arriving body: relayed onward, used by the host, or written to
     *  storage item by item. */
    internal enum class Plan { RELAY, USE, ITEMS }

    /** A body arriving in pieces on a link. */
    internal inner class InBody(
        val from: Link,
        val envelope: JSONObject,
        val kind: String,
        val plan: Plan,
    ) {
        val n = envelope.optInt("")
        val chars = envelope.optInt("")
        val id = envelope.optString("")
        val began = SystemClock.uptimeMillis()
        var bytes = 0
        var got = 0
        val text = if (plan == Plan.USE) StringBuilder(chars) else null
        val values = LinkedHashMap<String, StringBuilder>()
        /** The item being assembled; its pieces come in order. */
        var item: StringBuilder? = null
        var itemGot = 0
        var itemPieces = 0
        var itemName: String? = null
        var itemsLeft = 0
        /** The link a relayed body is forwarded to. */
        var to: Link? = null
        var out: OutBody? = null
        var timeout: Runnable? = null
    }

    class Tab(val id: Int, val webView: WebView, val visible: Boolean) {
        var doc: String? = null
        var url: String? = null
        var proxy: JavaScriptReplyProxy? = null
        var booted = false
        /** The main-frame load failed; reset when a new load starts. */
        var mainFrameFailed = false
        /** Set once any document in this tab has said hello. */
        var hadDocument = false
    }

    private class PageBundle(val code: String, val origins: Set<String>, val webAccessible: Set<String>)

    private data class Probe(val id: Long, val tab: Tab, val done: (PageStatus?) -> Unit)

    /** Marks the end of a queued body. */
    private object CLOSE

    /** The version of the hosted extension, from its manifest. */
    val extensionVersion: String

    internal val main = Handler(Looper.getMainLooper())
    private val io: ExecutorService = Executors.newSingleThreadExecutor()
    private val codec: ExecutorService = Executors.newSingleThreadExecutor()

    private val buildId: Long =
        (try { app.packageManager.getPackageInfo(app.packageName, 0).lastUpdateTime }
        catch (e: Exception) { System.currentTimeMillis() }) +
            Updates.activeBuild(app)
    /** Per-launch secret that every frame must carry. */
    private val secret: String = ByteArray(24).also { SecureRandom().nextBytes(it) }
        .joinToString("") { "".format(it) }

    private val store = SecureStore(app)
    private val manifest: JSONObject
    private val http: NativeHttp
    private val notifications: Notifications
    private val assetLoader: WebViewAssetLoader

    private val tabs = LinkedHashMap<Int, Tab>()
    private var nextTabId = 1
    var state = State.IDLE
        private set
    private val readyCallbacks = mutableListOf<(String?) -> Unit>()

    /** Opens a URL outside the app. */
    var openExternal: (String) -> Unit = { ExternalLinks.open(app, it) }
    /** Saves a file the extension downloads. */
    var onDownload: (String, String, ByteArray) -> Unit = { name, mime, bytes ->
        Downloads.save(app, name, mime, bytes)
    }
    /** An update action chosen on the visible page, with its build. */
    var onUpdateAction: (String, Long) -> Unit = { _, _ -> }
    /** A renderer exited or the page failed to boot; receives a short reason. */
    var onRendererFailure: (String) -> Unit = {}

    private var bundle: PageBundle? = null
    private var pendingInstalledVersion: String? = null

    private var bg: WebView? = null
    private var bgProxy: JavaScriptReplyProxy? = null
    /** The background's side of the bridge. */
    private val bgLink = Link("", null) { text ->
        // Proxies are only used on the UI thread.
        main.post { if (!closed) bgProxy?.postMessage(text) }
    }
    /** Every tab link; read on the codec thread and changed on the UI thread. */
    private val tabLinks: MutableMap<Int, Link> = Collections.synchronizedMap(LinkedHashMap())
    /** The pending update probe; a new one replaces it. */
    private var updateProbe: Probe? = null
    private var probeId = 0L
    internal var closed = false
    /** The body the host itself is consuming, if any. */
    private var consumed: InBody? = null

    private var failure: String? = null

    init {
        val root = bundleDir?.let { File(it, "ext/manifest.json").readText() }
            ?: app.assets.open("ext/manifest.json").bufferedReader().use { it.readText() }
        manifest = JSONObject(root)
        extensionVersion = manifest.getString("version")
        http = NativeHttp(app, hostPermissionHosts(manifest))
        notifications = Notifications(app)

        val base = WebViewAssetLoader.Builder().setDomain(ASSET_HOST)
        // A downloaded bundle is served from internal storage ahead of the built-in assets.
        bundleDir?.let { root ->
            base.addPathHandler("", WebViewAssetLoader.InternalStoragePathHandler(app, File(root, "")))
            base.addPathHandler("/shim/", WebViewAssetLoader.InternalStoragePathHandler(app, File(root, "shim")))
        }
        base.addPathHandler("/", WebViewAssetLoader.AssetsPathHandler(app))
        assetLoader = base.build()
    }

    /** Starts the background document once; every caller learns the outcome, null on success. */
    fun start(done: (String?) -> Unit) {
        when (state) {
            State.READY -> return done(null)
            State.FAILED -> return done(failure)
            State.STARTING -> { readyCallbacks.add(done); return }
            State.IDLE -> {}
        }
        readyCallbacks.add(done)
        state = State.STARTING

        // No stored version means a fresh install; a different one means an update.
        val installed = app.getSharedPreferences("valnovia-host", Context.MODE_PRIVATE)
            .getString("installedVersion", null)
        val boot = JSONObject()
            .put("secret", secret)
            .put("base", EXTENSION_BASE)
            .put("extensionId", EXTENSION_ID)
            .put("reason", when {
                installed == null -> "install"
                installed != extensionVersion -> "update"
                else -> null
            } ?: JSONObject.NULL)
            .put("previousVersion", installed ?: JSONObject.NULL)
            .put("build", buildId)
            .put("bridge", Bridge.API)

        val activity = app.getSystemService(ActivityManager::class.java)
        if (activity != null) Log.i(Bridge.TAG,
            "heap: max=${Runtime.getRuntime().maxMemory() / 1048576} MB, " +
                "memory class=${activity.memoryClass} MB, " +
                "large memory class=${activity.largeMemoryClass}",
        )

        val view = WebView(app)
        configure(view)
        // The background never loads from the HTTP cache.
        view.settings.cacheMode = WebSettings.LOAD_NO_CACHE
        // The boot data, including the per-launch secret, is there before any page script runs.
        WebViewCompat.addDocumentStartJavaScript(
            view,
            "globalThis.__SQ_BOOT = $boot;",
            setOf(ASSET_ORIGIN),
        )

        // Frames from the background's main frame are decoded on the codec thread.
        WebViewCompat.addWebMessageListener(
            view, BRIDGE, setOf(ASSET_ORIGIN),
        ) { _, m, origin, main, proxy ->
            if (closed || !main) return@addWebMessageListener
            if (origin.toString() != ASSET_ORIGIN) return@addWebMessageListener
            bgProxy = proxy
            val data = m.data ?: return@addWebMessageListener
            onCodec { guarded { onFrame(bgLink, data, null) } }
        }

        view.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(v: WebView, request: WebResourceRequest): WebResourceResponse? {
                // Only the asset host is served, and never cached.
                if (request.url.host != ASSET_HOST) return null
                return noStore(assetLoader.shouldInterceptRequest(request.url))
            }

            override fun shouldOverrideUrlLoading(v: WebView, request: WebResourceRequest): Boolean =
                request.url.host != ASSET_HOST

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                rendererFailed("background renderer exited " +
                    "didCrash=${detail.didCrash()} priority=${detail.rendererPriorityAtExit()}")
                return true
            }
        }
        // The background is never attached to the screen; give it a size.
        view.layout(0, 0, 1, 1)
        bg = view
        Log.i(TAG, "page load reason=engine_start from=start")
        view.loadUrl("$ASSET_ORIGIN/shim/bg/index.html?v=$buildId")

        // Outside a trial, a background that never reports ready fails after 30 seconds.
        if (!Updates.trial(app)) main.postDelayed({
            if (state == State.STARTING) finishStart("BACKGROUND_TIMEOUT")
        }, 30_000)
        pendingInstalledVersion = extensionVersion
    }

    private fun finishStart(error: String?) {
        if (state != State.STARTING) return
        state = if (error == null) State.READY else State.FAILED
        failure = error
        if (error == null) pendingInstalledVersion?.let {
            app.getSharedPreferences("valnovia-host", Context.MODE_PRIVATE).edit()
                .putString("installedVersion", it).apply()
        } else Log.e(TAG, "Background start failed: $error")
        val callbacks = readyCallbacks.toList()
        readyCallbacks.clear()
        callbacks.forEach { it(error) }
    }

    /** Registers a WebView as a tab and injects the content-script bundle into it. */
    fun attachTab(webView: WebView, visible: Boolean): Tab {
        val bundle = bundle ?: error("Background is not ready")
        configure(webView)
        // A visible page keeps an important renderer even while the app is not shown.
        if (visible) webView.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
        val tab = Tab(nextTabId++, webView, visible)
        tabs[tab.id] = tab

        val link = Link("page", tab) { text ->
            // Only a tab that is still attached receives frames.
            main.post { if (!closed && tabs[tab.id] === tab) tab.proxy?.postMessage(text) }
        }
        tabLinks[tab.id] = link

        // The content-script bundle runs at document start on its registered origins.
        WebViewCompat.addDocumentStartJavaScript(webView, bundle.code, bundle.origins)
        WebViewCompat.addWebMessageListener(
            webView, BRIDGE, bundle.origins,
        ) { pageView, message, origin, main, proxy ->
            if (closed || !main) return@addWebMessageListener
            val data = message.data ?: return@addWebMessageListener
            onCodec { guarded { onFrame(link, data, From(origin, proxy, pageView)) } }
        }
        webView.webViewClient = TabClient(tab)

        toBackground(JSONObject()
            .put("", "tab").put("tabId", tab.id).put("status", "loading").put("active", visible))
        return tab
    }

    fun detachTab(tab: Tab) {
        tabLinks[tab.id]?.dead = true
        tabLinks.remove(tab.id)
        if (tabs.remove(tab.id) != null)
            toBackground(JSONObject().put("", "tab").put("tabId", tab.id).put("removed", true))
    }

    private fun configure(view: WebView) {
        with(view.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            builtInZoomControls = true
            displayZoomControls = false
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true)
    }

    /** Shows the bundle's update UI in a tab whose document has said hello. */
    fun showUpdateUi(tab: Tab, model: JSONObject) {
        if (tab.doc == null || tabs[tab.id] !== tab) return
        tab.webView.evaluateJavascript(
            "window.__sqUpdateUi?.(${JSONObject.quote(secret)},$model)",
            null
        )
    }

    /** Asks the page to dismiss the bundle's update dialog; `false` when there is no page
     *  or nothing was dismissed. */
    fun dismissUpdateDialog(tab: Tab?, done: (Boolean) -> Unit) {
        if (tab == null || tab.doc == null) return done(false)
        tab.webView.evaluateJavascript(
            "window.__sqDismissUpdate?.(${JSONObject.quote(secret)}) === true",
        ) { done(it == "true") }
    }

    /** What a page reports about itself when asked before an update. */
    data class PageStatus(val ready: Boolean, val busy: Boolean, val stopped: Boolean)

    /** Asks the tab's current document for its status; `null` when it cannot answer in time. */
    fun probeUpdate(tab: Tab,
                    stopBuyer: Boolean = false,
                    done: (PageStatus?) -> Unit) {
        if (closed || tabs[tab.id] !== tab) return done(null)
        if (tab.doc == null) return done(
            if (stopBuyer && !tab.hadDocument) PageStatus(false, false, false) else null)
        val page = tab.webView
        val covered = page.windowVisibility != View.VISIBLE
        // A page that is not shown is told it is while it answers, and restored afterwards.
        if (covered) page.dispatchWindowVisibilityChanged(View.VISIBLE)
        val request = Probe(++probeId, tab) { status ->
            if (covered && tabs[tab.id] === tab) page.dispatchWindowVisibilityChanged(page.windowVisibility)
            done(status)
        }
        updateProbe = request
        // Asked on a later turn, after the visibility change has been dispatched.
        main.post { sendProbe(request, page, stopBuyer) }
        main.postDelayed({
            if (updateProbe !== request) return@postDelayed
            updateProbe = null
            request.done(null)
        }, if (covered) 8_000L else 2_000L)
    }

    private fun sendProbe(request: Probe, page: WebView, stopBuyer: Boolean) {
        if (updateProbe !== request) return  // already answered or replaced
        page.evaluateJavascript(
            "window.__sqUpdateProbe?.(${JSONObject.quote(secret)},${request.id},$stopBuyer)",
            null,
        )
    }

    private fun rendererFailed(message: String) {
        Log.w(TAG, message)
        main.post {
            if (!closed) onRendererFailure(message)
        }
    }

    /** Destroys the background and the hidden tabs; visible tabs belong to their owner. */
    fun close() {
        if (closed) return
        closed = true
        updateProbe = null
        readyCallbacks.clear()
        main.removeCallbacksAndMessages(null)
        tabs.values.filter { !it.visible }.forEach { it.webView.destroy() }
        tabs.clear()
        val view = bg
        bg = null
        bgProxy = null
        if (view != null) view.destroy()
        http.close()
        io.shutdown()
        codec.shutdown()
    }

    /** An off-screen tab for a Futbin squad link opened by the extension. */
    private fun createHiddenTab(url: String): Tab {
        val view = WebView(app)
        // Laid out at a phone size so the page renders as it would on screen.
        view.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2340, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, 1080, 2340)
        val tab = attachTab(view, visible = false)
        tab.url = url
        Log.i(TAG, "page load reason=extension_hidden_tab from=createHiddenTab")
        view.loadUrl(url)
        return tab
    }

    private fun removeTab(tabId: Int) {
        val tab = tabs[tabId] ?: return
        detachTab(tab)
        if (!tab.visible) tab.webView.destroy()
    }

    /** A small message from a tab's content script, handled on the UI thread. */
    private fun onTabMessage(tab: Tab, pageView: WebView, m: JSONObject, origin: Uri?, proxy: JavaScriptReplyProxy?) {
        if (tabs[tab.id] !== tab || m.optString("") != secret) return
        proxy?.let { tab.proxy = it }

        val doc = m.optString("doc").ifEmpty { null }
        when (m.optString("")) {
            "hello" -> {
                tab.doc = doc
                tab.hadDocument = true
                tab.url = pageView.url ?: m.optString("url")
                toBackground(JSONObject().put("", "tab").put("tabId", tab.id)
                    .put("doc", doc).put("url", tab.url).put("status", "loading").put("active", tab.visible))
            }
            // A runtime message to the background; only accepted from the page's own origin.
            "send" -> {
                val url = pageView.url ?: return
                val uri = Uri.parse(url)
                val trustedOrigin = "${uri.scheme}://${uri.host}"
                // The origin is the one the WebView reports, not one the page claims.
                val actualOrigin = origin?.toString()
                if (actualOrigin != trustedOrigin) return
                val sender = JSONObject()
                    .put("", EXTENSION_ID).put("url", url)
                    .put("origin", trustedOrigin).put("frameId", 0).put("documentId", doc)
                    .put("documentLifecycle", "active")
                    .put("tab", JSONObject().put("", tab.id))
                toBackground(JSONObject().put("", "event").put("kind", "message")
                    .put("", "${tab.id}|${m.optString("")}")
                    .put("message", m.opt("message")).put("sender", sender))
            }
            "exec" -> toBackground(JSONObject().put("", "exec")
                .put("", m.optString("")).put("", m.optBoolean(""))
                .put("value", m.opt("value")).put("doc", doc))
            // The page's update bootstrap is in place, on the host the tab is showing.
            "updateBoot" -> if (doc != null && doc == tab.doc) {
                if (!tab.mainFrameFailed && origin?.host == Uri.parse(pageView.url ?: "").host) {
                    tab.booted = true; if (tab.visible) Log.i(TAG, "update page bootstrap ready")
                }
            }
            "updateBootFailed" -> if (tab.visible && doc != null && doc == tab.doc && Updates.trial(app))
                rendererFailed("page_boot_failed")
            "updateProbe" -> {
                // Only the answer to the pending probe, from the same document, counts.
                val p = updateProbe ?: return
                if (p.tab !== tab || p.id != m.optLong("request") || doc == null || doc != tab.doc) return
                updateProbe = null; p.done(PageStatus(m.optBoolean("ready"),
                    // A page that is not busy still counts as busy while a hidden tab exists.
                    if (m.optBoolean("busy", true)) true else tabs.values.any { !it.visible },
                    m.optBoolean("stopped")))
            }
            "updateAction" -> if (!tab.visible || doc == null || doc != tab.doc) return else {
                onUpdateAction(m.optString("action"), m.optLong("build"))
            }
            "download" -> download(m.optString("data"), m)
            // The page's answer to a message from the background.
            "respond" -> toBackground(JSONObject().put("", "reply")
                .put("", m.optString("")).put("", m.optBoolean(""))
                .put("value", m.opt("value")).put("error", m.opt("error")))
        }
    }

    /** A small message from the background, handled on the UI thread. */
    private fun onBackgroundMessage(m: JSONObject) {
        if (closed || m.optString("") != secret) return
        when (m.optString("")) {
            "" -> handleOp(m)
            // The background's answer to a tab's message; the id is "tabId|reply".
            "respond" -> {
                val parts = m.optString("").split("|", limit = 2)
                val tabId = parts.getOrNull(0)?.toIntOrNull() ?: -1
                val messageReply = parts.getOrNull(1)
                val target = tabs[tabId] ?: return
                postToTab(target, JSONObject().put("", "reply").put("", messageReply)
                    .put("", m.optBoolean("")).put("value", m.opt("value")).put("error", m.opt("error")))
            }
            "httpAbort" -> http.abort(m.optString(""))
        }
    }

    private fun handleOp(m: JSONObject) {
        val r = m.optString("")
        when (m.optString("")) {
            "registerDocumentStart" -> {
                bundle = PageBundle(
                    m.optString("code"),
                    (m.optJSONArray("origins")?.toStringList() ?: emptyList()).toSet(),
                    (m.optJSONArray("webAccessible")?.toStringList() ?: emptyList()).toSet(),
                )
                reply(r, null)
            }
            "eval" -> tabs[m.optInt("tabId", -1)]?.let {
                it.webView.evaluateJavascript(m.optString("code"), null)
                reply(r, null)
            } ?: fail(r, "No tab with id: ${m.optInt("tabId")}.")
            "notify" -> {
                notifications.signal(
                    m.optString("notificationId"),
                    m.optString("title"),
                    m.optString("message"),
                )
                reply(r, null)
            }
            "notify.clear" -> {
                notifications.clear(m.optString("notificationId"))
                reply(r, null)
            }
            "tabs.create" -> {
                val createdUrl = m.optString("url")
                if (ExternalLinks.isFutbinSquad(createdUrl)) {
                    reply(r, JSONObject().put("tabId", createHiddenTab(createdUrl).id))
                } else {
                    openExternal(createdUrl)
                    reply(r, JSONObject().put("tabId", JSONObject.NULL))
                }
            }
            "tabs.navigate" -> {
                tabs[m.optInt("tabId")]?.webView?.let {
                    Log.i(TAG, "page load reason=extension_navigation from=tabs.navigate")
                    it.loadUrl(m.optString("url"))
                }
                reply(r, null)
            }
            "tabs.reload" -> {
                tabs[m.optInt("tabId")]?.webView?.let {
                    Log.i(TAG, "page load reason=extension_reload from=tabs.reload")
                    it.reload()
                }
                reply(r, null)
            }
            "tabs.remove" -> { removeTab(m.optInt("tabId")); reply(r, null) }
            "tabs.sendMessage" -> {
                val target = tabs[m.optInt("tabId", -1)]
                if (target == null || target.proxy == null) {
                    fail(r, "Could not establish connection. Receiving end does not exist.")
                } else {
                postToTab(target, JSONObject().put("", "event").put("kind", "message")
                    .put("", r).put("message", m.opt("message"))
                    .put("sender", JSONObject().put("", EXTENSION_ID))
                    .put("documentId", m.opt("documentId")))
            }
            }
            "reloadExtension" -> reply(r, null)
            "fatal" -> { reply(r, null); finishStart(m.optString("error", "BACKGROUND_FAILED")) }
            "ready" -> { reply(r, null); finishStart(null) }
            "storage.get" -> runInBackground(r) {
                val req = m.optJSONArray("keys")?.toStringList()
                // Large results go back as a body instead of a single message.
                val size = store.length(req)
                if (size <= Bridge.INLINE) JSONTokener(store.get(req)).nextValue()
                else store.segments(req)
            }
            "storage.remove" -> runInBackground(r) {
                store.remove(m.optJSONArray("keys")?.toStringList() ?: emptyList())
                null
            }
            "storage.set" -> runInBackground(r) {
                store.set(m.optJSONObject("items") ?: JSONObject())
            }
            "storage.clear" -> runInBackground(r) { store.clear(); null }
            "http" -> {
                opHttp(r, m.optString("url"), m.optString("method", "GET"),
                    m.optJSONArray("headers") ?: JSONArray(),
                    // A missing body is distinct from an empty one.
                    if (m.isNull("body")) null else m.optString("body"),
                    m.optString("redirect", "follow"))
            }
            else -> fail(r, "Unknown op ${m.optString("")}")
        }
    }

    /** Runs storage work on the io thread and answers from the UI thread. */
    private fun runInBackground(r: String, work: () -> Any?) {
        io.execute {
            val result = runCatching(work)
            main.post { replyBackground(result, r) }
        }
    }

    private fun replyBackground(result: Result<Any?>, r: String) {
        result.fold({ reply(r, it) }) { fail(r, it.message ?: "STORAGE_FAILED") }
    }

    /** Runs one frame's handling; on failure every body in progress is ended. */
    private fun guarded(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            Log.e(Bridge.TAG, "message failed: ${e.javaClass.simpleName}: ${e.message}")
            runCatching {
                listOf(bgLink, *tabLinks.values.toTypedArray()).forEach { link ->
                    link.receiving?.let { receiving ->
                        end(receiving)
                        if (receiving.plan == Plan.RELAY) receiving.to?.abandon(receiving.out!!)
                    }
                    link.receiving = null
                }
                consumed = null
            }
        }
    }

    /** One frame from a link, on the codec thread: a piece of the arriving body, the
     *  envelope of a new body, or a small message. */
    private fun onFrame(link: Link, data: String, from: From?) {
        if (!link.alive()) return
        if (link.drain > 0) { link.drain--; return }
        link.receiving?.let { return onPiece(it, data) }
        val chars = Bridge.utf8(data)
        // Checked before parsing, so an oversized frame costs no more memory.
        if (data.length > Bridge.MAX_BODY) {
            Bridge.log("${link.side}→host", "inline", chars, 0L, "refused: above the limit")
            return
        }
        val m = parse(data) ?: return
        val type = m.optString("") + if (m.has("")) ".${m.optString("")}" else ""
        if (m.has("")) return onBody(link, m, type, from)
        Bridge.small("${link.side}→host", type, chars)
        val tab = link.tab
        when (m.optString("")) {
            "" -> link.ack(m.optString(""), m.optInt(""))
            "refused" -> Bridge.log("${link.side}→host", m.optString("kind"), m.optInt("chars"),
                0L, "refused: above the limit")
            else -> if (tab != null) main.post {
                if (tabs[tab.id] !== tab) return@post
                onTabMessage(tab, from?.view ?: tab.webView, m, from?.origin, from?.proxy)
            } else main.post { if (!closed) onBackgroundMessage(m) }
        }
    }

    /** A body begins: what it is for depends on its kind and the side it came from.
     *  Every accepted body times out if its pieces stop arriving. */
    private fun onBody(link: Link, m: JSONObject, kind: String, from: From?) {
        val field = m.optString("")
        val raw = m.optInt("raw") == 1
        val n = m.optInt("")
        val chars = m.optInt("")
        val tab = link.tab

        val plan = when (kind) {
            // From a tab.
            "exec" ->
                if (tab != null && field == "value") Plan.RELAY else null
            "send" ->
                if (tab != null && field == "message") Plan.RELAY else null
            // From the background.
            "op.storage.set" ->
                if (tab == null && field == "items") Plan.ITEMS else null
            "op.registerDocumentStart", "op.eval" ->
                if (tab == null && field == "code" && raw) Plan.USE else null
            "op.http" ->
                if (tab == null && field == "body" && raw) Plan.USE else null
            "op.data" ->
                if (tab == null && field == "value") Plan.RELAY else null
            "op.tabs.sendMessage" ->
                if (tab == null && field == "message") Plan.RELAY else null
            // Replies either way.
            "respond" ->
                if (field == "value") Plan.RELAY else null
            // Base64 text from a tab, decoded when used.
            "download" ->
                if (tab != null && field == "data" && raw) Plan.USE else null
            else -> null
        }
        val accepted = plan != null &&
            when (plan) {
                Plan.ITEMS -> n >= 1 && chars in 1..Bridge.MAX_BODY && m.optInt("items") >= 1
                else -> n >= 1 && chars in 1..Bridge.MAX_BODY && n == Bridge.pieces(chars)
            }
        if (plan == null || !accepted) {
            refuse(link, m, kind, "")
            return
        }
        link.receiving?.let { drop(it, "REPLACED") }
        val body = InBody(link, m, kind, plan)
        link.receiving = body
        if (plan == Plan.ITEMS) body.itemsLeft = m.optInt("items")
        Bridge.log("${link.side}→host", kind, chars, 0L, "start chars=$chars pieces=$n")
        if (plan == Plan.RELAY) {
            val id = body.id
            val doc = m.optString("doc").ifEmpty { null }
            // The envelope for the receiving side, the link it goes to, or why there is none.
            val (envelope, target, error) = when (kind) {
                "exec" -> Triple(
                    JSONObject().put("", "exec").put("", id).put("", m.optBoolean("")).put("doc", doc),
                    bgLink, null)
                // A message to the background; only accepted from the page's own origin.
                "send" -> {
                    val url = tab!!.url
                    val pageOrigin = url?.let { Uri.parse(it).let { uri -> "${uri.scheme}://${uri.host}" } }
                    val sourceOrigin = from?.origin
                    if (url != null && sourceOrigin != null &&
                        pageOrigin == sourceOrigin.toString()) {
                        val sender = JSONObject()
                            .put("", EXTENSION_ID).put("url", url)
                            .put("origin", pageOrigin).put("frameId", 0).put("documentId", doc)
                            .put("documentLifecycle", "active")
                            .put("tab", JSONObject().put("", tab.id))
                        Triple(JSONObject().put("", "event").put("kind", "message")
                            .put("", "${tab.id}|$id").put("sender", sender), bgLink, null)
                    } else Triple(null, null, "BAD_ORIGIN")
                }
                "op.tabs.sendMessage" -> tabFor(m, "tabId").let { t ->
                    if (t == null) Triple(null, null, "Could not establish connection. Receiving end does not exist.")
                    else Triple(JSONObject().put("", "event").put("kind", "message").put("", id)
                        .put("sender", JSONObject().put("", EXTENSION_ID))
                        .put("documentId", m.opt("documentId")), tabLinks[t.id], null)
                }
                "op.data" -> tabFor(m, "tabId").let { t ->
                    if (t == null) Triple(null, null, null)
                    else Triple(JSONObject().put("", "data").put("", id), tabLinks[t.id], null)
                }
                // A reply goes back to whoever asked: from a tab to the background, from the
                // background to the tab named before the '|' in its id.
                "respond" ->
                    if (tab != null) Triple(JSONObject().put("", "reply").put("", id)
                        .put("", m.optBoolean("")).put("error", m.opt("error")), bgLink, null)
                    else id.substringBefore('|').toIntOrNull().let { t ->
                        val to = tabLinks[t ?: -1]
                        val proxy = to?.tab?.proxy
                        if (proxy == null) Triple(null, null,
                            "Could not establish connection. Receiving end does not exist.")
                        else Triple(JSONObject().put("", "reply").put("", id.substringAfter('|'))
                            .put("", m.optBoolean("")).put("error", m.opt("error")), to, null)
                    }
                else -> Triple(null, null, null)
            }
            if (envelope == null || target == null) {
                link.receiving = null
                return refuse(link, m, kind, error ?: "NO_RECEIVER")
            }
            envelope.put("", field).put("", n).put("", chars).put("", "${++bodySequence}")
            body.out = target.start(envelope, null)
            body.to = target
        } else if (consumed == null) consumed = body
        body.timeout = Runnable { onCodec { if (link.receiving === body) drop(body, "BODY_TIMEOUT") } }
        main.postDelayed(body.timeout!!, Bridge.BODY_TIMEOUT_MS)
    }

    private var bodySequence = 0

    /** The tab a body is relayed to: one whose page has a reply port. */
    private fun tabFor(m: JSONObject, key: String): Tab? =
        tabLinks[m.optInt(key, -1)]?.tab?.takeIf { it.proxy != null }

    private fun onPiece(body: InBody, data: String) {
        val from = body.from
        if (body.plan == Plan.ITEMS) {
            val item = body.item
            if (item == null) {
                // A new item opens only within the announced count and under a fresh name.
                val parsed = parse(data)
                val name = parsed?.optString("")
                val parts = parsed?.optInt("") ?: 0
                val size = parsed?.optInt("") ?: 0
                if (parsed?.optString("") == "item" && !name.isNullOrEmpty() &&
                    parts >= 1 && size >= 1 && name !in body.values && body.itemsLeft >= 1) {
                    body.item = StringBuilder(size)
                    body.itemName = name; body.itemPieces = parts; body.itemGot = 0
                } else drop(body, "")
                return
            }
            item.append(data)
            body.bytes += Bridge.utf8(data)
            if (++body.itemGot == body.itemPieces) {
                body.values[body.itemName!!] = item
                body.item = null; body.itemName = null; body.itemsLeft--
            }
        } else if (body.plan == Plan.RELAY) {
            // Forwarded as soon as it is counted.
            body.bytes += Bridge.utf8(data)
            body.out?.offer(data)
            body.to?.flush()
        } else {
            body.text!!.append(data)
            body.bytes += Bridge.utf8(data)
        }
        if (++body.got == body.n) {
            if (body.plan == Plan.ITEMS && body.itemsLeft > 0) drop(body, "")
            else complete(body)
        }
        else if (body.plan == Plan.RELAY || body === consumed) {
            // Every second piece is acknowledged to the sender.
            if (body.got % 2 == 0) from.frame(JSONObject().put("", "")
                .put("", body.envelope.optString("")).put("", body.got))
        }
    }

    private fun complete(body: InBody) {
        end(body)
        when (body.plan) {
            Plan.ITEMS -> applyItems(body)
            Plan.RELAY -> {
                body.out?.finish()
                body.to?.flush()
            }
            Plan.USE -> use(body)
        }
    }

    /** The body is over one way or another: cancel its timeout, free its link and log it. */
    private fun end(body: InBody) {
        body.timeout?.let { main.removeCallbacks(it) }
        body.from.receiving = null
        val elapsed = SystemClock.uptimeMillis() - body.began
        val dir = if (body.plan == Plan.RELAY && body.from.side == "page") "page→bg"
            else if (body.plan == Plan.RELAY) "bg→page" else "${body.from.side}→host"
        Bridge.log(dir, body.kind, body.bytes, elapsed, "pieces=${body.got} chars=${body.chars}")
        if (consumed === body) {
            consumed = null
            // Other bodies the host consumes were not acknowledged meanwhile; acknowledge
            // what they have received so far.
            listOf(bgLink, *tabLinks.values.toTypedArray()).forEach { link ->
                val held = link.receiving ?: return@forEach
                if (held.plan == Plan.RELAY) return@forEach
                if (held.got >= 1 && held.got < held.n) link.frame(JSONObject().put("", "")
                    .put("", held.envelope.optString("")).put("", held.got))
            }
        }
    }

    /** Carries out a complete body the host itself consumes. */
    private fun use(body: InBody) {
        val envelope = body.envelope
        val text = body.text!!
        val id = body.id
        when (body.kind) {
            "op.eval" -> main.post {
                tabs[envelope.optInt("tabId", -1)]?.webView?.run {
                    evaluateJavascript(text.toString(), null); reply(id, null)
                } ?: fail(id, "No tab with id: ${envelope.optInt("tabId")}.")
            }
            "op.http" -> opHttp(id, envelope.optString("url"), envelope.optString("method", "GET"),
                envelope.optJSONArray("headers") ?: JSONArray(),
                text, envelope.optString("redirect", "follow"))
            "op.registerDocumentStart" -> main.post {
                bundle = PageBundle(
                    text.toString(),
                    (envelope.optJSONArray("origins")?.toStringList() ?: emptyList()).toSet(),
                    (envelope.optJSONArray("webAccessible")?.toStringList() ?: emptyList()).toSet(),
                )
                reply(id, null)
            }
            "download" -> download(text, envelope)
        }
    }

    /** Decodes a page's base64 download on the io thread and saves it, named as [about] says, from
     *  the UI thread; undecodable data is only logged. */
    private fun download(encoded: CharSequence, about: JSONObject) = io.execute {
        val decoded = runCatching { Base64.decode(encoded.toString(), Base64.DEFAULT) }
        main.post {
            decoded.fold({
                val name = about.optString("name", "download")
                val mime = about.optString("mime", "application/octet-stream")
                onDownload(name, mime, it)
            }) { Log.w(TAG, "download could not be decoded") }
        }
    }

    /** Writes the received items to the store as one set and replies with the changes. */
    private fun applyItems(body: InBody) {
        val id = body.id
        val items = LinkedHashMap<String, String>(body.values.size)
        body.values.forEach { (key, value) -> items[key] = value.toString() }
        body.values.clear()
        io.execute {
            val previous = runCatching { store.setRaw(items) }
            onCodec {
                previous.fold({
                    if (!closed) replyBody(id, store.changes(items, it))
                }) { fail(id, it.message ?: "STORAGE_FAILED") }
            }
        }
    }

    /** Tells the side that sent a failed body, in the form it expects for that kind. */
    private fun bodyFailed(link: Link, m: JSONObject, kind: String, error: String) {
        val id = m.optString("")
        val result = JSONObject().put("", "reply").put("", id)
            .put("", false).put("error", error)
        when (kind) {
            "send" -> link.frame(result)
            "respond" -> if (link.tab != null) toBackground(result) else {
                val to = tabLinks[id.substringBefore('|').toIntOrNull() ?: -1]
                to?.tab?.let { postToTab(it, JSONObject().put("", "reply")
                    .put("", id.substringAfter('|')).put("", false).put("error", error)) }
            }
            "exec" -> toBackground(JSONObject().put("", "exec")
                .put("", id).put("", false).put("value", error).put("doc", m.opt("doc")))
            "op.registerDocumentStart", "op.storage.set", "op.eval", "op.http", "op.tabs.sendMessage" ->
                toBackground(result)
        }
    }

    /** Refuses a body before it starts: the sender is told to abort, the pieces it may
     *  already have sent are skipped, and the failure is reported. */
    private fun refuse(link: Link, m: JSONObject, kind: String, reason: String) {
        val chars = m.optInt("").coerceAtLeast(0)
        Bridge.log("${link.side}→host", kind, chars, 0L, "refused: $reason chars=$chars pieces=${m.optInt("")}")
        link.drain = minOf(m.optInt("").coerceAtLeast(0), Bridge.WINDOW)
        link.frame(JSONObject().put("", "abort").put("", m.optString("")))
        bodyFailed(link, m, kind, reason)
    }

    /** Discards a body that did not complete and reports the failure to its sender. */
    private fun drop(body: InBody, why: String) {
        end(body)
        val elapsed = SystemClock.uptimeMillis() - body.began
        Bridge.log("${body.from.side}→host", body.kind, body.bytes, elapsed,
            "dropped: $why after ${body.got}/${body.n} pieces")
        if (body.plan == Plan.RELAY) body.to?.abandon(body.out!!)
        bodyFailed(body.from, body.envelope, body.kind, why)
    }

    /** Runs on the codec thread unless the host is closed. */
    internal fun onCodec(block: () -> Unit) {
        try { codec.execute { if (!closed) block() } }
        catch (e: RejectedExecutionException) {}
    }

    private fun toBackground(message: JSONObject) = onCodec { bgLink.frame(message) }

    private fun postToTab(tab: Tab, message: JSONObject) = onCodec {
        tabLinks[tab.id]?.frame(message)
    }

    /** A successful answer to a background request; a body source is sent as a body. */
    private fun reply(r: String, value: Any?) {
        if (value is BodySource) replyBody(r, value)
        else toBackground(JSONObject().put("", "reply").put("", r)
            .put("", true).put("value", value ?: JSONObject.NULL))
    }

    private fun fail(r: String, error: String) =
        toBackground(JSONObject().put("", "reply").put("", r)
            .put("", false).put("error", error))

    /** A successful answer sent to the background as a body. */
    private fun replyBody(r: String, source: BodySource) = onCodec {
        val body = JSONObject().put("", "reply").put("", r).put("", true)
            .put("", "value").put("", source.pieces).put("", source.chars)
            .put("", "${++bodySequence}")
        bgLink.start(body, source)
    }

    /** Runs a request for the background through [NativeHttp] and answers on the UI thread. */
    private fun opHttp(r: String, url: String, method: String, headers: JSONArray,
                       body: CharSequence?, redirect: String) {
        http.execute(r, url, method, headers, body, redirect) { result, error -> main.post {
            if (error != null) fail(r, error)
            else httpReply(r, result!!)
        } }
    }

    /** Small responses go back as one JSON value; larger ones as a body with the same shape. */
    private fun httpReply(r: String, result: NativeHttp.Result) {
        if (result.body.length <= Bridge.INLINE) return reply(r, JSONObject()
            .put("status", result.status).put("statusText", result.statusText)
            .put("headers", result.headers).put("body", result.body))
        val prefix = "{\"status\":${result.status},\"statusText\":${JSONObject.quote(result.statusText)}" +
            ",\"headers\":${result.headers},\"body\":\""
        replyBody(r, Bridge.stringWithBody(prefix, result.body, "\"}"))
    }

    /** Asset responses are never stored in the HTTP cache. */
    private fun noStore(response: WebResourceResponse?): WebResourceResponse? {
        if (response != null) {
            response.responseHeaders = (response.responseHeaders ?: emptyMap()) + mapOf(
                "Cache-Control" to "no-store",
            )
        }
        return response
    }

    private inner class TabClient(private val tab: Tab) : WebViewClient() {
        override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
            if (request.url.host != ASSET_HOST) return null
            val requestedPath = request.url.path.orEmpty()
            val relative = requestedPath.removePrefix("")
            // Only the bundle's web-accessible resources are served to pages.
            val intercepted = if (requestedPath.startsWith("")) {
                bundle?.webAccessible?.takeIf { relative in it }
                    ?.let { noStore(assetLoader.shouldInterceptRequest(request.url)) }
            } else null
            val response = intercepted ?: return WebResourceResponse(
                    "text/plain", "utf-8", 404, "Not Found", emptyMap(), null,
                )
            // Web-accessible resources may be read from the requesting page's origin.
            response.responseHeaders = (response.responseHeaders ?: emptyMap()) +
                mapOf("Access-Control-Allow-Origin" to (request.requestHeaders["Origin"] ?: "*"),
                      "Vary" to "Origin")
            return response
        }

        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
            // Non-web schemes and links that leave the app open outside it.
            if (request.url.scheme != "https" && request.url.scheme != "http") {
                openExternal(request.url.toString())
                true
            } else if (ExternalLinks.leavesApp(request.url)) {
                openExternal(request.url.toString())
                true
            } else false

        override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
            rendererFailed("page renderer exited " +
                "didCrash=${detail.didCrash()} priority=${detail.rendererPriorityAtExit()}")
            return true
        }

        /** A new load resets the tab's per-document state and tells the background. */
        override fun onPageStarted(view: WebView, url: String, icon: Bitmap?) {
            if (tab.visible) Log.i(TAG, "page load reason=navigation_started from=onPageStarted")
            tab.doc = null
            tab.booted = false
            tab.mainFrameFailed = false
            tab.url = url
            toBackground(JSONObject().put("", "tab").put("tabId", tab.id)
                .put("url", url).put("status", "loading"))
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (request.isForMainFrame && request.url.toString() == tab.url) {
                tab.mainFrameFailed = true
                tab.booted = false
            }
        }

        override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, error: WebResourceResponse) {
            if (request.isForMainFrame && request.url.toString() == tab.url) {
                tab.mainFrameFailed = true
                tab.booted = false
            }
        }

        override fun onPageFinished(view: WebView, url: String) {
            tab.url = url
            val loaded = Uri.parse(url)
            // Pages on the listed https hosts count as booted once they load without error.
            if (!tab.mainFrameFailed && view.url == url && loaded.scheme == "https" &&
                loaded.host in setOf("", "accounts.ea.com")) tab.booted = true
            toBackground(JSONObject().put("", "tab").put("tabId", tab.id)
                .put("url", url).put("status", "complete"))
        }
    }

    private fun parse(data: String): JSONObject? =
        try {
            JSONObject(data).takeIf { it.optString("") == secret }
        } catch (e: Exception) {
            null
        }

}

/** The array's items as strings. */
internal fun JSONArray.toStringList(): List<String> = (0 until length()).map { getString(it) }

/** Hosts named by the manifest's https host_permissions patterns. */
internal fun hostPermissionHosts(manifest: JSONObject): Set<String> =
    manifest
        .optJSONArray("host_permissions")
        ?.toStringList()
        .orEmpty()
        .mapNotNull { Regex("^https://([^/*]+)/").find(it)?.groupValues?.get(1) }
        .toSet()
