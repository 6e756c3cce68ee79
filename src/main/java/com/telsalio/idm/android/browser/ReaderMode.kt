/*
 * Extracts an article by injecting a bridge object and running a bundled script in the page, then
 * renders the result as a standalone HTML document. extract returns before any result arrives; the
 * script later calls onResult or onError on the bridge, which forwards to the caller's callbacks.
 * render wraps the extracted markup with bundled CSS and a header showing the source host.
 */
package com.telsalio.idm.android.browser

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.telsalio.idm.android.logs.LogRing
import java.net.URI

/**
 * Reader Mode: registers the "FameReader" bridge on the WebView and runs
 * assets/reader/reader.js in it; the script reports its result back
 * through the bridge.
 *
 * Failures are reported via the onError callback.
 */
object ReaderMode {
    fun extract(
        context: Context,
        source: WebView,
        onReady: (title: String, html: String) -> Unit,
        onError: (msg: String) -> Unit
    ) {
        // The WebView calls these methods on a background thread, not the main thread, so onReady
        // and onError run there too.
        source.addJavascriptInterface(object {
            @JavascriptInterface fun onResult(title: String?, html: String?) {
                val safeHtml = html ?: ""
                // Null or whitespace-only HTML counts as no article and goes to onError.
                if (safeHtml.isBlank()) onError.invoke("Reader couldn't find an article on this page.")
                else onReady(title ?: "", safeHtml)
            }
            @JavascriptInterface fun onError(msg: String?) {
                onError.invoke(msg ?: "Reader script error")
            }
        }, "FameReader")

        val js = runCatching {
            context.assets.open("reader/reader.js").bufferedReader().use { it.readText() }
        }.getOrElse { e ->
            LogRing.w("FameIdm.Reader", "couldn't load reader.js", e)
            // If the script asset can't be read, the failure is logged and reported, and no script
            // runs.
            onError.invoke("Reader assets missing."); return
        }

        source.evaluateJavascript(js, null)
    }

    /** Render a full Reader HTML document into [target] using reader.css. */
    fun render(context: Context, target: WebView, title: String, html: String, source: String) {
        // A missing stylesheet falls back to empty CSS so rendering still proceeds.
        val css = runCatching {
            context.assets.open("reader/reader.css").bufferedReader().use { it.readText() }
        }.getOrElse { "" }

        val displayTitle = title.ifBlank { "Reader" }
        // Empty when the source URL has no host or fails to parse.
        val assoc = runCatching { URI(source).host.orEmpty() }.getOrDefault("")

        val document = """
            <!doctype html>
            <html lang="en">
              <head>
                <meta charset="utf-8" />
                <meta name="viewport" content="width=device-width,initial-scale=1" />
                <title>${esc(displayTitle)}</title>
                <style>$css</style>
              </head>
              <body>
                <div class="brand-strip">
                  <span class="dot"></span>
                  <span class="meta">Reader · ${esc(assoc)}</span>
                </div>
                <h1>${esc(displayTitle)}</h1>
                $html
              </body>
            </html>
        """.trimIndent()

        // Using the source URL as base makes relative links and images in the extracted markup
        // resolve against the original page.
        target.loadDataWithBaseURL(source, document, "text/html", "utf-8", null)
    }

    /**
     * Replacing & first keeps the entities from later replacements from being escaped again. It is
     * applied to the title and host, while the article html is inserted as is.
     */
    private fun esc(s: String) =
        s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** Reader mode is always reported as available. */
    fun isAvailable() = true
}
