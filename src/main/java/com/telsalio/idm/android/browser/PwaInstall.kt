package com.telsalio.idm.android.browser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.webkit.WebView
import com.telsalio.idm.android.logs.LogRing
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * In-browser PWA install flow. When a site advertises a
 * web app manifest, this fetches it, extracts the name/start_url/
 * theme_color/best-icon, and installs it as a home-screen shortcut
 * (via [HomeScreenShortcut.pin]) that opens the site's own start_url.
 */
object PwaInstall {

    data class Manifest(
        val name: String,
        val shortName: String,
        val startUrl: String,
        val themeColor: Int?,
        val icon: Bitmap?
    )

    /**
     * One shared client serves both the manifest fetch and the icon fetch. Each call is bounded by
     * the 8-second connect and read timeouts.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .build()

    /**
     * Read the page's `<link rel="manifest">` href through a JS bridge,
     * fetch + parse it off the main thread, and deliver the result to
     * [onResult] (null if the page has no reachable manifest).
     */
    fun detect(view: WebView, currentUrl: String, onResult: (Manifest?) -> Unit) {
        val js = """
            (function(){
              var l = document.querySelector('link[rel="manifest"]');
              return l && l.href ? l.href : null;
            })();
        """.trimIndent()
        view.evaluateJavascript(js) { raw ->
            // evaluateJavascript returns a JSON-encoded string (quoted) or "null".
            val url = raw?.trim('"')?.takeIf { it != "null" && it.isNotBlank() }
            if (url == null) {
                onResult(null)
            } else {
                // When a manifest URL is found, onResult runs on this background thread. When none
                // is found, it runs in the evaluateJavascript callback. Callers must move to the
                // UI thread themselves before touching views.
                Thread({ onResult(fetchManifest(url, currentUrl)) }, "pwa-detect").start()
            }
        }
    }

    /** Fetch + parse the manifest JSON (background thread). Null on any failure. */
    private fun fetchManifest(manifestUrl: String, pageUrl: String): Manifest? = runCatching {
        // Any network or URL exception is turned into null by the surrounding runCatching.
        client.newCall(Request.Builder().url(manifestUrl).get().build()).execute().use { r ->
            if (!r.isSuccessful) return@use null
            val body = r.body?.string() ?: return@use null
            parseManifest(body, manifestUrl, pageUrl)
        }
    }.getOrNull()

    private fun parseManifest(body: String, manifestUrl: String, pageUrl: String): Manifest? {
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return null
        val name = json.optString("name").ifBlank { json.optString("short_name") }
        val shortName = json.optString("short_name").ifBlank { name }
        // A missing start_url falls back to the page URL; a given one is resolved against the manifest URL
        // and must be an http(s) URL of the page's own origin, otherwise the page URL is used.
        var startUrl = json.optString("start_url")
        if (startUrl.isBlank()) {
            startUrl = pageUrl
        } else {
            startUrl = runCatching { URI(manifestUrl).resolve(startUrl) }.getOrNull()
                ?.takeIf { isSameHttpOrigin(it, pageUrl) }
                ?.toString()
                ?: pageUrl
        }
        // parseColor throws on a blank or unrecognised value, which leaves themeColor null.
        val themeColor = runCatching { Color.parseColor(json.optString("theme_color")) }.getOrNull()
        val icon = bestIcon(json, manifestUrl)
        // The name falls back to short_name, and then to the page host.
        return Manifest(name.ifBlank { URI(pageUrl).host ?: "" }, shortName, startUrl, themeColor, icon)
    }

    /** True if [target] is an http(s) URL with the same scheme, host and port as [pageUrl]. */
    private fun isSameHttpOrigin(target: URI, pageUrl: String): Boolean {
        val page = runCatching { URI(pageUrl) }.getOrNull() ?: return false
        val scheme = target.scheme?.lowercase() ?: return false
        if (scheme != "http" && scheme != "https") return false
        // Mixed schemes never match, so an http start_url from an https page falls back to the
        // page URL.
        if (scheme != page.scheme?.lowercase()) return false
        val host = target.host?.lowercase() ?: return false
        if (host != page.host?.lowercase()) return false
        val defaultPort = if (scheme == "https") 443 else 80
        val targetPort = if (target.port == -1) defaultPort else target.port
        val pagePort = if (page.port == -1) defaultPort else page.port
        return targetPort == pagePort
    }

    /** Pick the manifest icon closest to 192px and decode it (background thread). */
    private fun bestIcon(json: JSONObject, manifestUrl: String): Bitmap? {
        val icons = json.optJSONArray("icons") ?: return null
        var best: Pair<Int, String>? = null
        for (i in 0 until icons.length()) {
            val o = icons.optJSONObject(i) ?: continue
            val src = o.optString("src")
            if (src.isBlank()) continue
            // Only the width of the first listed size is used. "192x192" gives 192, "48x48 96x96"
            // gives 48, and "any" or a missing value gives 0.
            val size = o.optString("sizes").substringBefore('x').toIntOrNull() ?: 0
            // Strict less-than keeps the earlier icon on a tie. For example, 180 and 204 are both
            // 12 away from 192, so whichever is listed first wins. An icon with no size counts as
            // 0, which is 192 away.
            if (best == null || abs(size - 192) < abs(best.first - 192)) {
                best = size to src
            }
        }
        val src = best?.second ?: return null
        return runCatching {
            // Icon src paths resolve against the manifest URL, the same way start_url does.
            val iconUrl = URI(manifestUrl).resolve(src).toString()
            client.newCall(Request.Builder().url(iconUrl).get().build()).execute().use { r ->
                if (!r.isSuccessful) return@use null
                val bytes = r.body?.bytes() ?: return@use null
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        }.getOrNull()
    }

    /**
     * Install the parsed manifest as a home-screen shortcut that opens
     * its start_url. Returns what [HomeScreenShortcut.pin] reports.
     */
    fun install(ctx: Context, manifest: Manifest): Boolean {
        LogRing.i("FameIdm.PWA", "installing ${manifest.shortName} -> ${manifest.startUrl}")
        return HomeScreenShortcut.pin(ctx, manifest.startUrl, manifest.shortName, manifest.icon)
    }
}
