/*
 * Stand-in for the Chromium WebView engine features that Robolectric's WebView lacks: Robolectric
 * shadows of androidx.webkit's WebViewFeature (every feature supported) and WebViewCompat
 * (addWebMessageListener keeps each listener per WebView, addDocumentStartJavaScript keeps each
 * script), so that the tests and the start can drive ExtensionHost. It renders and runs nothing.
 */
package net.valnovia.mobile

import android.webkit.WebView
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewFeature::class)
class ShadowWebViewFeature {
  companion object {
    @JvmStatic @Implementation
    fun isFeatureSupported(feature: String): Boolean = true
  }
}

@Implements(WebViewCompat::class)
class ShadowWebViewCompat {
  companion object {
    /** The listeners of each WebView, by their JavaScript object name. */
    val listeners = HashMap<WebView, MutableMap<String, WebViewCompat.WebMessageListener>>()
    /** The document-start scripts of each WebView. */
    val scripts = HashMap<WebView, MutableList<String>>()

    @JvmStatic @Implementation
    fun addWebMessageListener(
      view: WebView,
      name: String,
      origins: Set<String>,
      listener: WebViewCompat.WebMessageListener,
    ) {
      listeners.getOrPut(view) { HashMap() }[name] = listener
    }

    @JvmStatic @Implementation
    fun addDocumentStartJavaScript(view: WebView, script: String, origins: Set<String>): ScriptHandler {
      scripts.getOrPut(view) { ArrayList() }.add(script)
      return ScriptHandler { scripts[view]?.remove(script) }
    }
  }
}
