// Stand-in for androidx.webkit 1.5+ (no registry serves it): only the members that
// browser/TabPool.kt calls. It answers as a WebView that has none of these optional features, so
// TabPool takes its own fallback paths; the feature calls throw as androidx.webkit does then.
package androidx.webkit

import android.webkit.WebSettings
import android.webkit.WebView

object WebViewFeature {
    const val DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT:1"
    const val ALGORITHMIC_DARKENING = "ALGORITHMIC_DARKENING"

    @JvmStatic fun isFeatureSupported(feature: String): Boolean = false
}

object WebViewCompat {
    @JvmStatic fun addDocumentStartJavaScript(webView: WebView, script: String, allowedOriginRules: Set<String>): Any =
        throw UnsupportedOperationException("This method is not supported by the current version of the framework")
}

object WebSettingsCompat {
    @JvmStatic fun setAlgorithmicDarkeningAllowed(settings: WebSettings, allow: Boolean): Unit =
        throw UnsupportedOperationException("This method is not supported by the current version of the framework")
}
