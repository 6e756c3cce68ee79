package com.telsalio.idm.android.browser

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.telsalio.idm.android.download.DownloadService
import com.telsalio.idm.android.logs.LogRing
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.HistoryEntry
import java.util.LinkedHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Per-tab [WebView] lifecycle owner. Keeps one retained WebView per
 * tab id so switching tabs preserves JS state, scroll, and back/forward.
 */
class TabPool(
    private val context: Context,
    private val state: BrowserState,
) {

    private val views = HashMap<Long, WebView>()
    private val scope = CoroutineScope(
        SupervisorJob() +
            Dispatchers.IO
    )

    /** Last-known bitmap per tab (360px-wide, source-aspect
     *  preserved). */
    private val previews = ConcurrentHashMap<Long, Bitmap>()

    fun thumbnailFor(tabId: Long): Bitmap? = previews[tabId]

    /** Fill [username] and [password] into the page's matching
     *  username + password inputs in [tabId]. Values travel as
     *  Base64 so they can't break out of the script. */
    fun autofillInto(tabId: Long, username: String, password: String) {
        val wv = views[tabId] ?: return
        // NO_WRAP keeps the Base64 on one line. Base64 output has no quote or newline characters,
        // so it cannot end the JS string literal it is spliced into.
        val userB64 = Base64.encodeToString(
            username.toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP
        )
        val passB64 = Base64.encodeToString(
            password.toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP
        )
        val js = """
            (function(){
              function dec(b){return new TextDecoder().decode(Uint8Array.from(atob(b),function(c){return c.charCodeAt(0);}));}
              var u = dec('$userB64'), p = dec('$passB64');
              function pick(sel) {
                for (var i=0;i<sel.length;i++){var el=document.querySelector(sel[i]);if(el)return el;}
                return null;
              }
              var userEl = pick(['input[type="email"]','input[name*="user" i]',
                                 'input[name*="email" i]','input[name*="login" i]',
                                 'input[type="text"]','input[type="tel"]']);
              var passEl = document.querySelector('input[type="password"]');
              function setVal(el,v){
                if(!el) return;
                var setter = Object.getOwnPropertyDescriptor(window.HTMLInputElement.prototype,'value').set;
                setter.call(el, v);
                el.dispatchEvent(new Event('input', {bubbles:true}));
                el.dispatchEvent(new Event('change',{bubbles:true}));
              }
              setVal(userEl, u);
              setVal(passEl, p);
            })();
        """.trimIndent()
        // Posted so evaluateJavascript runs on the view's thread even if called from elsewhere.
        wv.post { wv.evaluateJavascript(js, null) }
    }

    /** Snapshot the live WebView into a 360px-wide Bitmap. */
    fun captureThumbnail(tabId: Long) {
        val wv = views[tabId] ?: return
        // Runs on the UI thread via post. Errors during draw are swallowed.
        wv.post { runCatching { drawThumbnail(wv, tabId) } }
    }

    private fun drawThumbnail(wv: WebView, tabId: Long) {
        // A view not yet laid out has zero size. Nothing is captured, and any older preview
        // remains.
        if (wv.width <= 0 || wv.height <= 0) return
        val targetW = 360
        val ratio = targetW.toFloat() / wv.width.toFloat()
        // Height keeps the aspect ratio. For example, a 1080x2400 view gives ratio 1/3 and a
        // 360x800 bitmap, and it is never below 1px.
        val targetH = (wv.height * ratio).toInt().coerceAtLeast(1)
        // RGB_565 halves memory versus ARGB_8888. Transparency is lost, which is fine for a
        // thumbnail.
        val bmp = Bitmap.createBitmap(targetW, targetH, Bitmap.Config.RGB_565)
        val canvas = Canvas(bmp)
        canvas.scale(ratio, ratio)
        wv.draw(canvas)
        // The old bitmap is recycled before replacement. Callers holding a reference from
        // thumbnailFor must not draw it after the next capture.
        previews[tabId]?.recycle()
        previews[tabId] = bmp
        state.onThumbnailReady(tabId)
    }

    /** Most recent page URL per tab. Used as the Referer fallback
     *  when no Referer was captured for a download's URL. */
    private val lastPageUrl = ConcurrentHashMap<Long, String>()

    /** Per-tab map of `resourceUrl → referer seen on that request`.
     *  Updated on every shouldInterceptRequest. Bounded to 64
     *  entries per tab via linked-hash access-order eviction
     *  inside [rememberReferer]. */
    private val referers = ConcurrentHashMap<Long, LinkedHashMap<String, String>>()
    private val refsLock = Any()

    /**
     * Returns "" when the tab has loaded no page yet. buildHeaders treats that as blank and omits
     * the Referer.
     */
    internal fun refererForTab(tabId: Long): String = lastPageUrl[tabId].orEmpty()

    /** Stash the Referer header for [url] on [tabId] so the
     *  download-capture path can replay it. No-op when the
     *  Referer is blank. */
    private fun rememberReferer(tabId: Long, url: String, referer: String) {
        if (referer.isBlank()) return
        synchronized(refsLock) {
            // getOrPut on a ConcurrentHashMap is not atomic by itself. Holding refsLock here and
            // in refererForUrl and forgetReferers prevents two threads from installing separate
            // maps for one tab. It also guards the LinkedHashMap, which is not thread-safe,
            // because access-order reads mutate it.
            val map = referers.getOrPut(tabId) {
                // accessOrder = true makes this an LRU. Each get or put moves the entry to the
                // tail, and removeEldestEntry drops the head once a 65th URL is added, so each tab
                // keeps at most 64 request URLs.
                object : LinkedHashMap<String, String>(64, 0.75f, true) {
                    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>): Boolean {
                        return size > 64
                    }
                }
            }
            map[url] = referer
        }
    }

    internal fun refererForUrl(tabId: Long, url: String): String? =
        synchronized(refsLock) { referers[tabId]?.get(url) }

    private fun forgetReferers(tabId: Long) {
        synchronized(refsLock) { referers.remove(tabId) }
    }

    /** Build the header map the download pipeline replays.
     *  Null or blank values are left out. */
    internal fun buildHeaders(
        ua: String?,
        cookie: String?,
        referer: String?
    ): Map<String, String> {
        // Insertion order is User-Agent, Referer, Cookie. Blank values are skipped, so an empty
        // map is possible.
        val h = LinkedHashMap<String, String>(3)
        if (!ua.isNullOrBlank()) h["User-Agent"] = ua
        if (!referer.isNullOrBlank()) h["Referer"] = referer
        if (!cookie.isNullOrBlank()) h["Cookie"] = cookie
        return h
    }

    @SuppressLint("SetJavaScriptEnabled")
    fun viewFor(
        tabId: Long,
        isIncognito: Boolean,
        jsOn: Boolean,
        desktopUa: Boolean
    ): WebView {
        // Returns the retained view unchanged, so the isIncognito, jsOn and desktopUa arguments
        // apply only on first creation. Use reapplySettings for JS and UA on an existing tab.
        views[tabId]?.let { return it }
        // Mark every brand-new tab as freshly gestured so it gets the
        // normal gesture-required grace period instead of being
        // classified as a stealth-redirect.
        lastGestureMs[tabId] = System.currentTimeMillis()
        val wv = BackgroundFriendlyWebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // A hardware layer plus a transparent background is what the offscreenPreRaster
            // setting below builds on.
            setLayerType(View.LAYER_TYPE_HARDWARE, null)
            setBackgroundColor(Color.TRANSPARENT)
        }
        wv.settings.apply {
            javaScriptEnabled = jsOn
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            // Multiple windows are off, so onCreateWindow is not expected to fire from
            // window.open. It is handled there anyway.
            setSupportMultipleWindows(false)
            javaScriptCanOpenWindowsAutomatically = false
            allowFileAccess = false
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            setGeolocationEnabled(true)
            builtInZoomControls = true
            displayZoomControls = false
            setSupportZoom(true)
            cacheMode = WebSettings.LOAD_DEFAULT
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            userAgentString = if (desktopUa) DESKTOP_UA else MOBILE_CHROME_UA
            // Read once at creation. Toggling httpsOnly later does not change mixedContentMode on
            // existing tabs, although the navigation upgrade in shouldOverrideUrlLoading reads the
            // toggle live.
            mixedContentMode = if (PrivacyToggles.httpsOnly)
                WebSettings.MIXED_CONTENT_NEVER_ALLOW
            else WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            // Pre-raster offscreen layers so backgrounded tabs can
            // still composite frames; failures are ignored.
            runCatching { offscreenPreRaster = true }
        }
        // Inject the visibility-event spoof at document-start on
        // every frame, every navigation.
        runCatching {
            // Matching "*" injects into every origin and frame. When unsupported, onPageStarted
            // falls back to a late evaluateJavascript.
            if (WebViewFeature.isFeatureSupported(
                    WebViewFeature.DOCUMENT_START_SCRIPT
                )
            ) {
                WebViewCompat.addDocumentStartJavaScript(
                    wv,
                    VISIBILITY_SPOOF_JS,
                    setOf("*")
                )
            }
        }

        // Algorithmic darkening, only when force-dark is on and the
        // WebView supports the feature.
        if (PrivacyToggles.forceDark) {
            runCatching {
                if (WebViewFeature.isFeatureSupported(
                        WebViewFeature.ALGORITHMIC_DARKENING
                    )
                ) {
                    WebSettingsCompat.setAlgorithmicDarkeningAllowed(
                        wv.settings, true
                    )
                }
            }
        }

        // First-party cookies are always accepted; third-party
        // cookies only outside incognito.
        val cm = CookieManager.getInstance()
        // CookieManager is process-wide, so accepting cookies affects every tab. Only the
        // third-party flag is per WebView.
        cm.setAcceptCookie(true)
        cm.setAcceptThirdPartyCookies(wv, !isIncognito)

        wv.webViewClient = FameWebViewClient(tabId, isIncognito)
        wv.webChromeClient = FameWebChromeClient(tabId)

        // Captured once. A later reapplySettings UA change is not reflected in headers from the JS
        // sniffer bridge. The download listener uses the live userAgent argument instead.
        val ua = wv.settings.userAgentString ?: ""
        wv.addJavascriptInterface(
            JsSnifferBridge(
                { foundUrl, kind ->
                    val cookie = CookieManager.getInstance().getCookie(foundUrl).orEmpty()
                    val headers = buildHeaders(
                        ua = ua,
                        cookie = cookie,
                        referer = refererForTab(tabId)
                    )
                    state.onJsSniffed(tabId, foundUrl, kind, headers)
                },
                { state.onMseDetected(tabId) }
            ),
            JsSnifferBridge.NAME
        )
        wv.addJavascriptInterface(
            NavLogBridge(),
            NavLogBridge.NAME
        )
        // JS-side password form intercept: reports submitted
        // credentials and focused password fields to BrowserState.
        wv.addJavascriptInterface(
            PasswordFormBridge(
                { origin, user, pass -> state.onPasswordSubmit(origin, user, pass) },
                { origin -> state.onPasswordFocus(origin) }
            ),
            PasswordFormBridge.NAME
        )

        wv.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            val filename = URLUtil.guessFileName(url, contentDisposition, mimeType)
            // Prefer the Referer stamped on the specific resource
            // request; fall back to the page-level URL when none
            // was captured for this URL.
            val capturedRef = refererForUrl(tabId, url)
            // A blank captured referer is treated as missing. The log's refSource reports "iframe"
            // whenever an entry existed, even if it was blank and the page URL was used.
            val ref = capturedRef?.takeIf { it.isNotBlank() }
                ?: refererForTab(tabId)
            LogRing.i(
                "FameIdm.TabPool",
                "download intercepted -> $filename [$url]" +
                    " refSource=${if (capturedRef != null) "iframe" else "page"}" +
                    " ref=$ref"
            )
            val cookie = CookieManager.getInstance().getCookie(url).orEmpty()
            val headers = buildHeaders(
                ua = userAgent,
                cookie = cookie,
                referer = ref
            )
            // Cookies are read at click time for the download URL itself, not the page, so the
            // replayed request carries that host's cookies.
            DownloadService.enqueue(wv.context, url, filename, headers)
            Toast.makeText(
                wv.context,
                "Queued in Proxa · $filename",
                Toast.LENGTH_SHORT
            ).show()
        }

        // Long-press → show the link/image context menu.
        wv.setOnLongClickListener { v ->
            val webView = v as? WebView ?: return@setOnLongClickListener false
            val hit = webView.hitTestResult ?: return@setOnLongClickListener false
            val type = hit.type
            val extra = hit.extra
            // SRC_ANCHOR_TYPE = 7, IMAGE_TYPE = 5, SRC_IMAGE_ANCHOR_TYPE = 8.
            when (type) {
                WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                    // requestFocusNodeHref fills the message's data with "url" and "title", then
                    // sends it to the main-looper handler. This yields the anchor's href, while
                    // extra here holds the image src.
                    val msg = Message.obtain().apply {
                        target = Handler(Looper.getMainLooper()) { m ->
                            val href = m.data.getString("url")
                            val alt = m.data.getString("title")
                            state.openLinkContext(
                                BrowserState.LinkContextMenu(tabId, href, extra, alt)
                            )
                            true
                        }
                    }
                    wv.requestFocusNodeHref(msg)
                    true
                }
                WebView.HitTestResult.IMAGE_TYPE -> {
                    state.openLinkContext(
                        BrowserState.LinkContextMenu(tabId, null, extra, null)
                    )
                    true
                }
                WebView.HitTestResult.SRC_ANCHOR_TYPE -> {
                    state.openLinkContext(
                        BrowserState.LinkContextMenu(tabId, extra, null, null)
                    )
                    true
                }
                else -> false
            }
        }

        // Registered last, so a throw during setup leaves no half-built view in the pool.
        views[tabId] = wv
        return wv
    }

    /** Live update for the settings that can be flipped at runtime
     *  on an existing WebView — JS and UA. */
    fun reapplySettings(
        tabId: Long,
        jsOn: Boolean,
        desktopUa: Boolean,
    ) {
        val wv = views[tabId] ?: return
        wv.settings?.apply {
            javaScriptEnabled = jsOn
            userAgentString = if (desktopUa) DESKTOP_UA else MOBILE_CHROME_UA
        }
    }

    /** Pass the background state to the page-side
     *  `window.__fameSetBg` hook on every live WebView. */
    fun setBackgroundActive(active: Boolean) {
        // Guarded because the hook exists only if the visibility spoof ran on the current
        // document.
        val js = "if (window.__fameSetBg) window.__fameSetBg($active);"
        // Snapshot the values list up-front so a tab open / close
        // during the loop can't trip ConcurrentModificationException.
        for (wv in views.values.toList()) {
            runCatching { wv.evaluateJavascript(js, null) }
        }
    }

    /** Tell every WebView whether another app currently holds audio
     *  focus, via `window.__fameYieldFocus`. */
    fun setYieldAudioFocus(yield: Boolean) {
        // Unlike __fameSetBg this assigns unconditionally, creating the flag on pages where the
        // spoof has not run.
        val js = "window.__fameYieldFocus = $yield;"
        for (wv in views.values.toList()) {
            runCatching { wv.evaluateJavascript(js, null) }
        }
    }

    /** Ask every tab to put its largest currently-playing <video>
     *  into HTML5 fullscreen. Does nothing when no video is playing;
     *  a rejected request is swallowed on the JS side. */
    fun requestVideoFullscreen() {
        for (wv in views.values.toList()) {
            runCatching { wv.evaluateJavascript(REQUEST_VIDEO_FULLSCREEN_JS, null) }
        }
    }

    /** Counterpart of [requestVideoFullscreen] — ask any site
     *  fullscreen to exit. Safe to fire when nothing is fullscreen. */
    fun exitVideoFullscreen() {
        for (wv in views.values.toList()) {
            runCatching {
                wv.evaluateJavascript(
                    "try{if(document.fullscreenElement)document.exitFullscreen();" +
                        "else if(document.webkitFullscreenElement)" +
                        "document.webkitExitFullscreen();}catch(e){}",
                    null
                )
            }
        }
    }

    /** Call play() on every paused media element in every retained
     *  tab and log the per-element result. */
    fun playAllVideos() {
        LogRing.i("FameIdm.TabPool", "playAllVideos invoked on ${views.size} webview(s)")
        for (wv in views.values.toList()) {
            runCatching {
                wv.evaluateJavascript(
                    """
                    (function(){
                      try {
                        var results = [];
                        document.querySelectorAll('video,audio').forEach(function(el, i) {
                          var before = {
                            tag: el.tagName, idx: i, paused: el.paused, ended: el.ended,
                            rs: el.readyState, t: el.currentTime, muted: el.muted,
                          };
                          if (!el.paused || el.ended) {
                            results.push({before: before, action: 'skip'});
                            return;
                          }
                          // Attach a one-shot pause listener so we see if
                          // Chromium re-pauses within 500ms.
                          var pauseSeen = null;
                          var onPause = function(ev) {
                            pauseSeen = pauseSeen || Date.now();
                          };
                          el.addEventListener('pause', onPause, { once: false });
                          el.play().then(function(){
                            setTimeout(function(){
                              el.removeEventListener('pause', onPause);
                            }, 600);
                          }).catch(function(e){
                            results.push({before: before, action: 'play-rejected',
                                          err: (e && e.name) + ': ' + (e && e.message)});
                          });
                          results.push({before: before, action: 'play-called'});
                        });
                        return JSON.stringify(results);
                      } catch (e) {
                        return JSON.stringify({fatal: String(e)});
                      }
                    })();
                    """.trimIndent()
                ) { result ->
                    LogRing.i("FameIdm.TabPool", "playAllVideos result=${result?.take(600)}")
                }
            }
        }
    }

    fun pauseAllVideos() {
        for (wv in views.values.toList()) {
            runCatching {
                wv.evaluateJavascript(
                    """
                    (function(){
                      try {
                        document.querySelectorAll('video,audio').forEach(function(el) {
                          if (!el.paused) el.pause();
                        });
                      } catch (e) {}
                    })();
                    """.trimIndent(),
                    null
                )
            }
        }
    }

    /** Smooth-scroll YouTube pages past the bottom of the playing
     *  video (+80px) so the site switches to its miniplayer. The JS
     *  no-ops off youtube.com; the result JSON is logged per tab. */
    fun engageYouTubeMiniplayer() {
        LogRing.i(
            "FameIdm.TabPool",
            "engageYouTubeMiniplayer called on ${views.size} webview(s)"
        )
        for (wv in views.values.toList()) {
            runCatching {
                wv.evaluateJavascript(
                    """
                    (function(){
                      try {
                        var host = location.hostname || '';
                        if (!/(^|\.)youtube\.com${'$'}/i.test(host)) {
                          return JSON.stringify({ok:false, reason:'not-youtube', host:host});
                        }
                        var vid = document.querySelector('video');
                        if (!vid) return JSON.stringify({ok:false, reason:'no-video'});
                        if (vid.paused) return JSON.stringify({ok:false, reason:'paused'});
                        if (vid.ended) return JSON.stringify({ok:false, reason:'ended'});
                        var rect = vid.getBoundingClientRect();
                        var targetY = (rect.bottom + window.scrollY) + 80;
                        if (window.scrollY >= targetY - 8) {
                          return JSON.stringify({ok:true, note:'already-past', curY:window.scrollY});
                        }
                        window.scrollTo({ top: targetY, behavior: 'smooth' });
                        return JSON.stringify({ok:true, targetY:targetY, curY:window.scrollY});
                      } catch (e) {
                        return JSON.stringify({ok:false, reason:'ex: '+String(e)});
                      }
                    })();
                    """.trimIndent()
                ) { result ->
                    LogRing.i(
                        "FameIdm.TabPool",
                        "engageYouTubeMiniplayer ${wv.url?.take(80)} -> $result"
                    )
                }
            }
        }
    }

    fun release(tabId: Long) {
        // Removing from views first makes a repeated release a no-op and stops broadcast loops
        // from reaching this view.
        val wv = views.remove(tabId) ?: return
        // The tab's page url, gesture time and preview go with it.
        forgetReferers(tabId)
        lastPageUrl.remove(tabId); lastGestureMs.remove(tabId); previews.remove(tabId)
        try {
            (wv.parent as? ViewGroup)?.removeView(wv)
            wv.stopLoading()
            wv.loadUrl("about:blank")
            wv.destroy()
        } catch (t: Throwable) {
            LogRing.w("FameIdm.TabPool", "release tab $tabId failed", t)
        }
    }

    /** Close every retained WebView and cancel pending history writes. */
    fun releaseAll() {
        views.keys.toList().forEach { release(it) }
        // Cancelling the scope is permanent. This pool cannot record history again after
        // releaseAll.
        scope.cancel()
    }

    /** Wipe web storage and cookies after an incognito session. */
    fun flushIncognitoData() {
        // Both stores are process-wide, so this clears storage and cookies for normal tabs as
        // well, not only incognito ones.
        WebStorage.getInstance().deleteAllData()
        CookieManager.getInstance().removeAllCookies(null)
        // Flush pushes the cookie removal to disk now instead of at the next periodic sync.
        CookieManager.getInstance().flush()
        LogRing.i("FameIdm.TabPool", "flushed incognito storage")
    }

    /** Record a user-initiated navigation on [tabId] as a fresh gesture. */
    fun noteUserNavigation(tabId: Long) {
        lastGestureMs[tabId] = System.currentTimeMillis()
    }

    companion object {
        /** Plain, current mobile Chrome UA. */
        private const val MOBILE_CHROME_UA = "Mozilla/5.0 (Linux; Android 14; Pixel 8) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) " +
            "Chrome/132.0.0.0 Mobile Safari/537.36"
        private const val DESKTOP_UA = "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) " +
            "Gecko/20100101 Firefox/128.0"
        private const val TAG = "FameIdm.TabPool"
        /**
         * Public companion of the 2000ms literal used in the stealth-redirect check. The two
         * values must be changed together.
         */
        const val GESTURE_WINDOW_MS = 2000L

        /** Puts the largest currently-playing <video> into HTML5
         *  fullscreen, unless it already is; rejections of the
         *  request are swallowed. */
        private val REQUEST_VIDEO_FULLSCREEN_JS = """
            (function(){
              try {
                var best = null;
                document.querySelectorAll('video').forEach(function(v) {
                  if (v.paused || v.ended) return;
                  if (v.readyState < 2) return;
                  if (!best ||
                      (v.videoWidth * v.videoHeight) >
                      (best.videoWidth * best.videoHeight)) {
                    best = v;
                  }
                });
                if (!best) return;
                if (document.fullscreenElement === best ||
                    document.webkitFullscreenElement === best) return;
                if (best.requestFullscreen) {
                  best.requestFullscreen().catch(function(){});
                } else if (best.webkitRequestFullscreen) {
                  best.webkitRequestFullscreen();
                }
              } catch (e) {}
            })();
        """.trimIndent()

        /** Visibility spoof — injected at document-start via
         *  DOCUMENT_START_SCRIPT so the page's listeners bind
         *  AFTER the property overrides:
         *
         *    1. document.hidden / visibilityState always report
         *       "visible", and visibilitychange events are
         *       swallowed at capture.
         *    2. window blur events are swallowed at capture so
         *       page handlers never see them.
         *    3. Defines the `window.__fameSetBg` and
         *       `window.__fameYieldFocus` hooks used from native. */
        private val VISIBILITY_SPOOF_JS = """
            (function(){
              try {
                var def = function(name, value) {
                  try {
                    Object.defineProperty(Document.prototype, name, {
                      configurable: true,
                      get: function() { return value; },
                    });
                  } catch (e) {}
                };
                def('hidden', false);
                def('webkitHidden', false);
                def('mozHidden', false);
                def('msHidden', false);
                def('visibilityState', 'visible');
                def('webkitVisibilityState', 'visible');
                var swallow = function(e) {
                  e.stopImmediatePropagation();
                  e.stopPropagation();
                };
                document.addEventListener('visibilitychange', swallow, true);
                document.addEventListener('webkitvisibilitychange', swallow, true);
                document.addEventListener('mozvisibilitychange', swallow, true);
                document.addEventListener('msvisibilitychange', swallow, true);
                // YouTube also pauses when window.blur fires. Swallow
                // those at capture so they never reach page listeners.
                window.addEventListener('blur', function(e) {
                  e.stopImmediatePropagation();
                }, true);

                // Resume keeper — undoes Chromium's frame-visibility
                // auto-pause when the activity goes background. Two
                // gates protect us from over-firing:
                //
                //   1. Pause-duration gate (pausedSince WeakMap): only
                //      resume after the element has been paused for
                //      ≥1200ms. Chromium's frame-visibility tracker
                //      pauses media on every Window-focus blip — those
                //      are sub-second and recover on their own with
                //      offscreenPreRaster. We must NOT call play() for
                //      these blips: each play() call makes Chromium
                //      tear down + rebuild the audio pipeline, the user
                //      sees the video "reloading" and audio breaks.
                //   2. Yield flag (`window.__fameYieldFocus`): native
                //      flips this when another app takes audio focus
                //      (Spotify, ReVanced YouTube, …). Respects the
                //      Android "one media app at a time" idiom — user
                //      has to manually resume our playback.
                var keeperInterval = null;
                var pausedSince = new WeakMap();
                function tickKeeper() {
                  if (window.__fameYieldFocus === true) return;
                  try {
                    var now = Date.now();
                    document.querySelectorAll('video,audio').forEach(function(el) {
                      if (!el.paused) {
                        pausedSince.delete(el);
                        return;
                      }
                      if (el.ended) return;
                      if (el.muted) return;
                      if (el.readyState < 3) return;     // HAVE_FUTURE_DATA
                      // Skip media that never played — we only restore
                      // continuation of in-progress playback, never
                      // autoplay something fresh.
                      var hadPlayed = el.currentTime > 0 ||
                                      (el.played && el.played.length > 0);
                      if (!hadPlayed) return;
                      var since = pausedSince.get(el);
                      if (since == null) {
                        pausedSince.set(el, now);
                        return;
                      }
                      if (now - since < 1200) return;
                      pausedSince.delete(el);
                      el.play().catch(function() {});
                    });
                  } catch (e) {}
                }
                window.__fameSetBg = function(_flag) {
                  // Keeper intentionally disabled — the
                  // BackgroundFriendlyWebView swallows the
                  // onWindowVisibilityChanged(INVISIBLE) signal so
                  // Chromium never sees the activity as backgrounded,
                  // and the <video> keeps playing without our help.
                  // Calling play() ourselves only triggered audio
                  // pipeline reloads that the user heard as breaking.
                };
                // Defaults: not yielding to anyone, no keeper running
                // until the activity reports it's backgrounded.
                window.__fameYieldFocus = false;
              } catch (e) {}
            })();
        """.trimIndent()

        // Schemes loaded inside the WebView. Anything else
        // (intent, market, tel, mailto, app-specific custom
        // schemes) is handed to an external app via ACTION_VIEW.
        private val WEB_SCHEMES: Set<String> = setOf(
            "http", "https", "data", "blob", "about", "file", "javascript", "fame"
        )

        // For stealth-redirect detection we compare registrable
        // domains so subdomain redirects (www.site.com →
        // m.site.com) don't trip the heuristic.
        internal fun sameSite(a: String, b: String): Boolean {
            // Comparison is on lowercase hosts from the caller. Mixed-case input would compare
            // case-sensitively here.
            val ar = registrable(a); val br = registrable(b)
            return ar == br
        }

        // Approximate registrable domain: the last two labels, or the
        // last three when the second-level label is a common two-level
        // suffix (co, com, org, …) under a two-letter country code.
        private fun registrable(host: String): String {
            // Empty labels are dropped, so "a..b." becomes [a, b]. A single-label host or an
            // IP-like string with fewer than two parts is returned unchanged.
            val parts = host.split('.').filter { it.isNotBlank() }
            if (parts.size < 2) return host
            val tld = parts.last()
            val sld = parts[parts.size - 2]
            val twoLevelTlds = setOf("co", "com", "org", "net", "gov", "ac", "edu",
                "ne", "or", "go", "sch")
            // Examples: "news.bbc.co.uk" becomes "bbc.co.uk", and "m.site.com" becomes "site.com".
            // "x.com.au" becomes "x.com.au", but "com.au" alone becomes "com.au" because three
            // labels are required.
            return if (parts.size >= 3 && sld in twoLevelTlds && tld.length == 2) {
                "${parts[parts.size - 3]}.$sld.$tld"
            } else {
                "$sld.$tld"
            }
        }
    }

    /** WebView subclass that always reports itself as visible and
     *  focused, so Chromium doesn't treat the page as hidden (and
     *  pause its media) when the activity goes to the background. */
    private class BackgroundFriendlyWebView(context: Context) :
        WebView(context) {

        /**
         * Every visibility and focus signal is rewritten to VISIBLE or focused before reaching
         * WebView. This is what keeps media playing in the background, and it is why the JS keeper
         * in VISIBILITY_SPOOF_JS can stay disabled.
         */
        override fun onWindowVisibilityChanged(visibility: Int) {
            // Always report VISIBLE.
            super.onWindowVisibilityChanged(View.VISIBLE)
        }

        override fun dispatchWindowVisibilityChanged(visibility: Int) {
            super.dispatchWindowVisibilityChanged(View.VISIBLE)
        }

        override fun onVisibilityChanged(changedView: View, visibility: Int) {
            super.onVisibilityChanged(changedView, View.VISIBLE)
        }

        override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
            // Always treat the WebView as having focus.
            super.onWindowFocusChanged(true)
        }

        override fun dispatchWindowFocusChanged(hasFocus: Boolean) {
            super.dispatchWindowFocusChanged(true)
        }

        /**
         * Getter overrides cover code that polls state instead of listening for callbacks.
         */
        override fun getVisibility(): Int = View.VISIBLE
        override fun getWindowVisibility(): Int = View.VISIBLE
        override fun hasWindowFocus(): Boolean = true
        override fun isShown(): Boolean = true
    }

    private inner class FameWebChromeClient(
        private val tabId: Long
    ) : WebChromeClient() {

        private var fullscreenCallback: WebChromeClient.CustomViewCallback? = null
        private var fullscreenView: View? = null

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            state.onProgress(tabId, newProgress)
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            if (title != null) state.onTitleChanged(tabId, title)
        }

        override fun onReceivedIcon(view: WebView?, icon: Bitmap?) {
            if (icon != null) state.onFavicon(tabId, icon)
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String?,
            callback: GeolocationPermissions.Callback?
        ) {
            if (origin == null || callback == null) return
            // The last argument false means the decision is not remembered by WebView, so the site
            // asks again next time.
            state.requestPermission(origin, listOf("geolocation")) { granted ->
                callback.invoke(origin, granted, false)
            }
        }

        override fun onPermissionRequest(request: PermissionRequest?) {
            request ?: return
            // When the request has no origin, "site" is used as the label shown with the prompt.
            val origin = request.origin?.toString() ?: "site"
            // All requested resources are granted or denied together. There is no partial grant.
            state.requestPermission(origin, request.resources.toList()) { granted ->
                if (granted) request.grant(request.resources) else request.deny()
            }
        }

        override fun onShowCustomView(view: View?, callback: WebChromeClient.CustomViewCallback?) {
            // Only one custom view is held at a time. A second request, or a null view, is
            // answered immediately by calling onCustomViewHidden, so the page is not left waiting.
            if (view == null || fullscreenView != null) {
                callback?.onCustomViewHidden()
                return
            }
            fullscreenView = view
            fullscreenCallback = callback
            // If context is not an Activity, the view and callback are still recorded but never
            // attached, and onFullscreenChanged is not called. A later onHideCustomView still
            // clears them.
            val activity = context as? Activity ?: return
            val decor = activity.window.decorView as? ViewGroup ?: return
            decor.addView(
                view,
                ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            state.onFullscreenChanged(true)
        }

        override fun onHideCustomView() {
            val shown = fullscreenView ?: return
            (shown.parent as? ViewGroup)?.removeView(shown)
            fullscreenView = null
            // The callback may throw if the WebView is already torn down. State is cleared
            // regardless.
            runCatching { fullscreenCallback?.onCustomViewHidden() }
            fullscreenCallback = null
            state.onFullscreenChanged(false)
        }

        // Popups never get their own window: the target URL is
        // opened as a new tab unless it is a known popup ad.
        override fun onCreateWindow(
            view: WebView?,
            isDialog: Boolean,
            isUserGesture: Boolean,
            resultMsg: Message?
        ): Boolean {
            LogRing.i(TAG, "popup attempt tab=$tabId gesture=$isUserGesture dialog=$isDialog")
            // Returning false without a transport tells WebView no window was created.
            val msg = resultMsg ?: return false
            val transport = msg.obj as? WebView.WebViewTransport ?: return false
            // The throwaway popup WebView is never attached or destroyed here. It exists only to
            // catch the first navigation URL, which is always cancelled and either dropped as an
            // ad or reopened as a normal tab.
            val popup = WebView(context)
            popup.webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    val url = request?.url?.toString() ?: return true
                    if (AdBlocker.isPopupAdUrl(url)) {
                        LogRing.i(TAG, "popup-ad new-tab suppressed: $url")
                        return true
                    }
                    state.openInNewTab(url, false)
                    return true
                }
            }
            transport.webView = popup
            msg.sendToTarget()
            return true
        }
    }

    private inner class FameWebViewClient(
        private val tabId: Long,
        private val incognito: Boolean
    ) : WebViewClient() {

        private val mediaExt = Regex(
            """\.(mp4|m4a|mp3|webm|mov|m4v|aac|flac|wav|m3u8|mpd|ts|mkv)(\?|#|${'$'})""",
            RegexOption.IGNORE_CASE
        )

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // lastPageUrl is also updated from doUpdateVisitedHistory, so same-document history
            // changes refresh the fallback Referer too.
            if (url != null) {
                // Stash the latest page-load URL so the download
                // intercept can fall back to it as a Referer.
                lastPageUrl[tabId] = url
                state.onUrlChanged(tabId, url)
                state.onProgress(tabId, 5)
            }
            // Fallback visibility-spoof for WebViews where the
            // document-start feature isn't supported.
            if (!WebViewFeature.isFeatureSupported(
                    WebViewFeature.DOCUMENT_START_SCRIPT
                ) && view != null
            ) {
                view.evaluateJavascript(VISIBILITY_SPOOF_JS, null)
            }
        }

        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?
        ): Boolean {
            if (request == null) return false
            val uri = request.url ?: return false
            val scheme = uri.scheme?.lowercase() ?: return false
            val gesture = request.hasGesture()
            val isMainFrame = request.isForMainFrame

            // A main-frame navigation with a user gesture refreshes
            // the tab's gesture timestamp.
            val nowMs = System.currentTimeMillis()
            // Only main-frame gestures refresh the timestamp. A tap inside an iframe does not open
            // a new grace window.
            if (gesture && isMainFrame) lastGestureMs[tabId] = nowMs

            LogRing.i(
                TAG,
                "navTry tab=$tabId scheme=$scheme gesture=$gesture main=$isMainFrame " +
                    "url=${uri.toString().take(220)}"
            )

            // Order matters: popup-ad check, then stealth redirect, then HTTPS upgrade. A blocked
            // URL is never upgraded and reloaded.
            return when (scheme) {
                "http", "https" -> {
                    val urlStr = uri.toString()

                    // Popup-ad blocklist: cancel the navigation
                    // before the WebView loads it.
                    if (AdBlocker.isPopupAdUrl(urlStr)) {
                        LogRing.i(TAG, "popup-ad suppressed: $urlStr")
                        view?.post {
                            Toast.makeText(
                                context,
                                "Popup ad blocked",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        return true
                    }

                    // Stealth-redirect heuristic: a no-gesture
                    // main-frame load to a DIFFERENT registrable
                    // domain more than 2s after the last gesture is
                    // blocked with a toast. Same-site redirects pass.
                    if (isMainFrame && !gesture && AdBlocker.isEnabled()) {
                        // A tab with no recorded gesture counts from 0, which makes elapsed
                        // effectively "now". viewFor seeds the timestamp at creation so the first
                        // redirects of a new tab fall within the 2000ms window.
                        val elapsed = nowMs - (lastGestureMs[tabId] ?: 0L)
                        val fromHost = (view?.url?.let { u ->
                            runCatching { Uri.parse(u).host?.lowercase() }.getOrNull()
                        })
                        val toHost = uri.host?.lowercase()
                        // All three conditions must hold to block. If the current page URL or the
                        // target host cannot be parsed, the navigation is allowed.
                        if (elapsed > GESTURE_WINDOW_MS && fromHost != null && toHost != null &&
                            !sameSite(fromHost, toHost)
                        ) {
                            LogRing.i(
                                TAG,
                                "stealth-redirect blocked (${elapsed}ms since gesture, " +
                                    "$fromHost → $toHost): $urlStr"
                            )
                            view?.post {
                                Toast.makeText(
                                    context,
                                    "Stealth redirect blocked",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            return true
                        }
                    }

                    // HTTPS-only: reload plain-http navigations over https.
                    if (PrivacyToggles.httpsOnly && scheme == "http") {
                        // Returning true cancels the http load. For the main frame the https URL is
                        // loaded as a new navigation, which passes through this method again with
                        // scheme "https", so it cannot loop; a frame's plain-http load is only
                        // cancelled, since loadUrl would replace the whole page.
                        val upgraded = uri.buildUpon().scheme("https").build()
                        if (isMainFrame) view?.loadUrl(upgraded.toString())
                        return true
                    }

                    false
                }
                in WEB_SCHEMES -> false
                else -> {
                    runCatching {
                        // NEW_TASK is needed because context may not be an Activity.
                        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        }
                        context.startActivity(intent)
                    }.onFailure {
                        LogRing.i(TAG, "no app handles $scheme:// ($it), swallowed: ${uri.toString().take(160)}")
                    }
                    // Always consumed, even when no app handles the scheme. The WebView never
                    // tries to load an unknown scheme itself, so it shows no error page.
                    true
                }
            }
        }

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
            if (url != null) {
                lastPageUrl[tabId] = url
                state.onUrlChanged(tabId, url)
            }
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            view ?: return
            url ?: return
            state.onProgress(tabId, 100)
            state.onNavStackChanged(tabId, view.canGoBack(), view.canGoForward())
            if (!incognito && !url.startsWith("fame://") && !url.startsWith("about:")) {
                val title = view.title?.ifBlank { Uri.parse(url).host ?: url } ?: Uri.parse(url).host ?: url
                state.onTitleChanged(tabId, title)
                state.onPageTitle(tabId, title)
                // Record the visit: insert a new history row, or
                // touch the existing one for this URL.
                scope.launch {
                    val h = AppDatabase.get(context).history()
                    // Read-then-write on the IO scope is not atomic. Two finishes of the same URL
                    // at once could both see null, and upsert is what absorbs that case.
                    val row = h.byUrl(url)
                    if (row == null) {
                        h.upsert(
                            HistoryEntry(title = title, url = url)
                        )
                    } else {
                        h.touch(url, title, null)
                    }
                }
            }
            // Inject the media scanner, the password-form scanner
            // and the navigation script.
            view.evaluateJavascript(JsSnifferBridge.SCANNER_SCRIPT, null)
            view.evaluateJavascript(PasswordFormBridge.SCANNER_SCRIPT, null)
            view.evaluateJavascript(NavLogBridge.SCRIPT, null)

            // Cosmetic ad-block injection, plus the YouTube-specific
            // script on YouTube hosts.
            if (AdBlocker.isEnabled()) {
                view.evaluateJavascript(
                    AdBlocker.COSMETIC_INJECT_JS,
                    null
                )
                val host = runCatching { Uri.parse(url).host }.getOrNull()
                if (YouTubeAdKiller.isYouTube(host)) {
                    view.evaluateJavascript(
                        YouTubeAdKiller.SCRIPT,
                        null
                    )
                }
            }

            // Deferred by 300ms after onPageFinished so the page has a chance to lay out and paint
            // before the snapshot. Failures such as a zero-size or already destroyed view are
            // swallowed, and a failed draw leaves the previous preview in place.
            view.postDelayed({ runCatching { drawThumbnail(view, tabId) } }, 300L)
        }

        /**
         * Runs on a WebView background thread, not the main thread. That is why referers,
         * lastPageUrl and lastGestureMs are concurrent maps or lock-guarded, while views is only
         * touched from the UI side.
         */
        override fun shouldInterceptRequest(
            view: WebView?,
            request: WebResourceRequest?
        ): WebResourceResponse? {
            request ?: return null
            val uri = request.url ?: return null
            val urlStr = uri.toString()
            // Stash the Referer for THIS request keyed by URL so
            // the download-capture path can replay it.
            val reqHdrs = request.requestHeaders.orEmpty()
            // Looked up by the exact key "Referer". A header sent under different casing is not
            // seen, and the request simply records no referer.
            val rawRef = reqHdrs["Referer"]
            if (!rawRef.isNullOrBlank()) {
                rememberReferer(tabId, urlStr, rawRef)
            }
            // The referer is stored before the block check, so even blocked requests occupy slots
            // in the per-tab LRU.
            val blocked = AdBlocker.shouldBlock(urlStr)
            if (blocked != null) return blocked
            // Matches the extension only at the end of the path or just before '?' or '#'. For
            // example, "/a.mp4?x=1" matches, but "/a.mp4x" and "/mp4/page" do not.
            if (mediaExt.containsMatchIn(urlStr)) {
                state.onSniffedMedia(tabId, urlStr)
                val cookie = CookieManager.getInstance().getCookie(urlStr).orEmpty()
                val ua = reqHdrs["User-Agent"]
                    ?: view?.settings?.userAgentString.orEmpty()
                // Use the request's own Referer; fall back to the
                // tab's page URL when the request carried none.
                val ref = rawRef ?: refererForTab(tabId)
                val headers = buildHeaders(
                    ua = ua,
                    cookie = cookie,
                    referer = ref
                )
                state.onNetworkSniffed(tabId, urlStr, null, headers)
            }
            return null
        }
    }

    /** Per-tab time of the last user gesture: set on tab creation,
     *  on main-frame navigations with a gesture, and by
     *  [noteUserNavigation]. Concurrent because WebView callbacks
     *  read and write it. */
    private val lastGestureMs = java.util.concurrent
        .ConcurrentHashMap<Long, Long>()
}
