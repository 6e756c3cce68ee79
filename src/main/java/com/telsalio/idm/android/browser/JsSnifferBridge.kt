package com.telsalio.idm.android.browser

import android.webkit.JavascriptInterface

/**
 * Bridge between the in-page sniffer script and the engine callback.
 * The script calls `FameIdmJS.found(url, kind)` on every new media URL
 * it finds via DOM scan or `MutationObserver`, and forwards it to [onFound].
 */
class JsSnifferBridge(val onFound: (String, String) -> Unit,
                      val onMse: () -> Unit = {}) {

    /** Fires when the page wraps media in MediaSource / EME. */
    @JavascriptInterface
    fun mseDetected() {
        // Failures in the callback are swallowed so that they don't propagate back into the page's
        // JavaScript.
        runCatching { onMse() }
    }

    // Called from the WebView's JavaScript thread, not the main thread, so onFound must be able to
    // run off the UI thread.
    @JavascriptInterface
    fun found(url: String?, kind: String?) {
        // Either argument may arrive null from JavaScript, so both are normalised here before any
        // check.
        val u = url?.trim().orEmpty()
        if (u.isBlank()) return
        // Reject blob: URLs — they're MSE / EME short-lived
        // handles backed by MediaSource and can't be fetched.
        if (u.startsWith("blob:", ignoreCase = true)) return
        // Only http(s) URLs are fetchable by the native engine.
        if (!u.startsWith("http", ignoreCase = true)) return
        // A null kind becomes "", otherwise it is upper-cased, e.g. "video" gives "VIDEO".
        onFound(u, (kind ?: "").uppercase())
    }

    // The script guards itself with window.__fameIdmInstalled, so injecting it again on the same
    // document is a no-op. Each URL is emitted only once per document, through the seen set. Scans
    // are throttled to one per 300 ms, because the MutationObserver can fire in bursts. The 2 s
    // interval then catches changes to currentSrc and new performance entries that raise no DOM
    // mutation. mseDetected fires at most once per document.
    companion object {
        /**
         * This must match the object name the script calls, window.FameIdmJS; renaming one without
         * the other silently breaks every report.
         */
        const val NAME = "FameIdmJS"

        /** Injected on every page load. Scans `<video>` / `<audio>` /
         *  `<source>` elements and the page's fetched resources
         *  (matched against the common-media extension list), and
         *  hooks `MediaSource` to detect MSE playback. Reports each
         *  hit once. */
        val SCANNER_SCRIPT: String =
            """
            (function() {
                if (window.__fameIdmInstalled) return;
                window.__fameIdmInstalled = true;
                var seen = new Set();
                var lastRun = 0;
                var mseReported = false;
                var mediaRe = /\.(mp4|m4a|m4v|mp3|webm|mov|aac|flac|wav|ogg|opus|ts|m3u8|mpd|mkv|3gp)(\?|#|$)/i;
                function emit(u, k) {
                    if (!u || seen.has(u)) return;
                    seen.add(u);
                    try { window.FameIdmJS.found(u, k); } catch (e) {}
                }
                function reportMse() {
                    if (mseReported) return;
                    mseReported = true;
                    try { window.FameIdmJS.mseDetected(); } catch (e) {}
                }
                // MSE / EME hook: most DRM-walled streaming sites attach
                // the player by creating a MediaSource and assigning
                // URL.createObjectURL(ms) to <video src>. The blob: URL
                // we'd otherwise sniff is unfetchable. Detect the wrap
                // and tell native to surface "use yt-dlp" guidance.
                try {
                    if (window.MediaSource) {
                        var origAdd = MediaSource.prototype.addSourceBuffer;
                        MediaSource.prototype.addSourceBuffer = function() {
                            reportMse();
                            return origAdd.apply(this, arguments);
                        };
                    }
                } catch (e) {}
                function scan() {
                    var now = Date.now();
                    if (now - lastRun < 300) return;
                    lastRun = now;
                    // <video>, <audio>, and their <source> children
                    document.querySelectorAll('video,audio').forEach(function(el) {
                        // Plain src wins; skip blob: which is MSE / EME.
                        if (el.currentSrc && el.currentSrc.indexOf('blob:') !== 0) {
                            emit(el.currentSrc, el.tagName);
                        } else if (el.currentSrc && el.currentSrc.indexOf('blob:') === 0) {
                            reportMse();
                        }
                        if (el.src && el.src.indexOf('blob:') !== 0) {
                            emit(el.src, el.tagName);
                        } else if (el.src && el.src.indexOf('blob:') === 0) {
                            reportMse();
                        }
                        if (el.srcObject) reportMse();
                        el.querySelectorAll('source').forEach(function(s) {
                            if (s.src && s.src.indexOf('blob:') !== 0) emit(s.src, 'SOURCE');
                        });
                    });
                    // performance: every resource the page has fetched
                    try {
                        var entries = performance.getEntriesByType('resource') || [];
                        for (var i = 0; i < entries.length; i++) {
                            var n = entries[i].name;
                            if (n && mediaRe.test(n)) emit(n, 'RESOURCE');
                        }
                    } catch (e) {}
                }
                scan();
                try {
                    new MutationObserver(scan).observe(
                        document.documentElement, { childList: true, subtree: true, attributes: true }
                    );
                } catch (e) {}
                setInterval(scan, 2000);
            })();
            """.trimIndent()
    }
}
