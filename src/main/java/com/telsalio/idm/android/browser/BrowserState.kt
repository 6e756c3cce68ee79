package com.telsalio.idm.android.browser

import android.content.Context
import android.graphics.Bitmap
import com.telsalio.idm.android.extractor.PageScanner
import com.telsalio.idm.android.logs.LogRing
import com.telsalio.idm.android.sniffer.SniffMatcher
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.TabEntry
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import android.webkit.CookieManager

class BrowserState(
    private val context: Context,
    private val prefs: BrowserPrefs
) {
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _tabs = MutableStateFlow<List<TabModel>>(emptyList())
    private val _activeId = MutableStateFlow<Long?>(null)

    val tabs: StateFlow<List<TabModel>> = _tabs.asStateFlow()
    val activeId: StateFlow<Long?> = _activeId.asStateFlow()
    fun getActive(): TabModel? = _tabs.value.firstOrNull { it.id == _activeId.value }

    @Volatile var tabPool: TabPool? = null

    private val ids = TabIdGen()

    /** In-flight extraction job, per tab. */
    private val extractJobs = HashMap<Long, Job>()

    /** Media sniffer, per tab. */
    private val sniffers = ConcurrentHashMap<Long, WebMediaSniffer>()

    /**
     * Rehydration runs once, on IO, at construction. Until it finishes, tabs is empty and activeId
     * is null. A tab opened before it finishes is kept after the restored ones and stays active.
     */
    private var rehydrated: Job = scope.launch { rehydrate() }

    internal fun snifferFor(id: Long): WebMediaSniffer = sniffers.getOrPut(id) { WebMediaSniffer(id) }

    internal fun publishCandidates(id: Long) {
        val list = sniffers[id]?.snapshot() ?: return
        updateTab(id) { it.copy(candidates = list) }
    }

    /** Restores tabs from the database, or creates a home tab if there are none. */
    private suspend fun rehydrate() {
        val dao = AppDatabase.get(context).tabs()
        val rows = dao.snapshot()
        val rebuilt = if (rows.isNotEmpty()) {
            rows.map { TabModel(id = it.id, url = it.url, title = it.title, isIncognito = it.isIncognito) }
        } else {
            val t = newTabModel(TabModel.ABOUT_HOME)
            // The home tab is persisted before it is published, so it already has a database row.
            persistInsert(t, makeActive = true)
            listOf(t)
        }
        _tabs.update { opened -> rebuilt + opened.filter { o -> rebuilt.none { it.id == o.id } } }
        // A tab opened meanwhile stays active. Otherwise the stored active flag wins, then the
        // first row or the new home tab.
        _activeId.compareAndSet(null, rows.firstOrNull { it.isActive }?.id ?: rebuilt.firstOrNull()?.id)
        LogRing.i(TAG, "rehydrated ${rebuilt.size} tabs (active=${_activeId.value})")
    }

    fun newTab(incognito: Boolean = false) {
        openInNewTab(TabModel.ABOUT_HOME, incognito)
    }

    fun openInNewTab(url: String, incognito: Boolean = false) {
        val t = newTabModel(url, isIncognito = incognito)
        _tabs.update { it + t }
        _activeId.value = t.id
        scope.launch { persistInsert(t, makeActive = true) }
    }

    fun activate(id: Long) {
        if (_activeId.value == id) return
        _activeId.value = id
        scope.launch {
            val dao = AppDatabase.get(context).tabs()
            dao.clearActive()
            dao.setActive(id)
        }
    }

    fun closeTab(id: Long) {
        val victim = _tabs.value.firstOrNull { it.id == id }
        val rest = _tabs.value.filter { it.id != id }

        // Incognito tabs are not remembered in recently-closed.
        val willBeEmptyOfIncognito = (victim?.isIncognito == true) && rest.none { it.isIncognito }
        if (victim != null && !victim.isIncognito) {
            _recentlyClosed.value = (listOf(
                RecentlyClosed(url = victim.url, title = victim.title, closedAt = System.currentTimeMillis())
            ) + _recentlyClosed.value).take(30)
        }
        _tabs.value = rest
        // Drop the closed tab's sniffer and cancel its in-flight extraction.
        sniffers.remove(id)
        extractJobs.remove(id)?.cancel()
        if (_activeId.value == id) {
            // The last remaining tab becomes active. If rest is empty, this is null until newTab()
            // below sets the fresh tab.
            _activeId.value = rest.lastOrNull()?.id
        }
        // Closing the last tab opens a fresh one.
        if (rest.isEmpty()) {
            // newTab() launches its own insert and setActive. It can race with the launch below,
            // which re-marks _activeId in the database.
            newTab()
        }
        scope.launch {
            AppDatabase.get(context).tabs().deleteById(id)
            // Last incognito tab closed: signal a private-data flush.
            if (willBeEmptyOfIncognito) {
                _pendingIncognitoFlush.value = System.currentTimeMillis()
            }
            // This reads _activeId at run time, not at close time, so it persists whatever is
            // active when the coroutine runs.
            _activeId.value?.let { AppDatabase.get(context).tabs().setActive(it) }
        }
    }

    /** Close all tabs except the one with the given id. Pinned tabs are preserved. */
    fun closeOtherTabs(keepId: Long) {
        // Each closeTab call reads _tabs.value fresh, so iterating this snapshot is unaffected by
        // the removals. The keep tab itself is never closed, so the "last tab" branch is not
        // reached.
        _tabs.value
            .filter { it.id != keepId && !it.pinned }
            .forEach { closeTab(it.id) }
    }

    /** Close tabs to the right of the given tab id. */
    fun closeTabsToRight(pivotId: Long) {
        val list = _tabs.value
        val idx = list.indexOfFirst { it.id == pivotId }
        if (idx < 0) return
        // Only tabs after the pivot in list order are closed, and pinned ones are skipped. An
        // unknown pivot does nothing.
        list.drop(idx + 1).filter { !it.pinned }.forEach { closeTab(it.id) }
    }

    /** Pin / unpin a tab. Pinned tabs survive close-others + close-to-right. */
    fun togglePin(id: Long) = updateTab(id) { it.copy(pinned = !it.pinned) }

    fun toggleMute(id: Long) = updateTab(id) { it.copy(muted = !it.muted) }

    /** Expose last-closed URL for "reopen closed tab" affordances. */
    data class RecentlyClosed(val url: String, val title: String, val closedAt: Long)
    private val _recentlyClosed = MutableStateFlow<List<RecentlyClosed>>(emptyList())
    val recentlyClosed: StateFlow<List<RecentlyClosed>> = _recentlyClosed.asStateFlow()

    /** One-shot signal: last incognito tab closed, private data should be
     *  flushed. Holds the close time; 0 when consumed. */
    private val _pendingIncognitoFlush = MutableStateFlow<Long>(0L)
    val pendingIncognitoFlush: StateFlow<Long> = _pendingIncognitoFlush.asStateFlow()
    fun consumeIncognitoFlush() { _pendingIncognitoFlush.value = 0L }

    /** One-shot media transport action for the active tab. Null = no pending action. */
    private val _mediaTransport = MutableStateFlow<String?>(null)
    val mediaTransport: StateFlow<String?> = _mediaTransport.asStateFlow()
    fun onMediaTransport(action: String) { _mediaTransport.value = action }
    fun consumeMediaTransport() { _mediaTransport.value = null }

    /** True while a page has put a video into fullscreen. */
    private val _fullscreen = MutableStateFlow(false)
    val fullscreen: StateFlow<Boolean> = _fullscreen.asStateFlow()
    fun onFullscreenChanged(active: Boolean) { _fullscreen.value = active }

    /** "tabId|url" keys of HLS playlists already expanded. */
    private val expandedMasters: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /** Reopen the most recently closed tab; no-op if none. */
    fun undoLastClose() {
        val last = _recentlyClosed.value.firstOrNull() ?: return
        _recentlyClosed.value = _recentlyClosed.value.drop(1)
        openInNewTab(last.url, incognito = false)
    }

    /** Remove the URL from recently-closed and reopen it. */
    fun reopenClosed(url: String) {
        _recentlyClosed.value = _recentlyClosed.value.filterNot { it.url == url }
        openInNewTab(url, incognito = false)
    }

    fun clearRecentlyClosed() {
        _recentlyClosed.value = emptyList()
    }

    fun onUrlChanged(id: Long, url: String) {
        // Ignore SPA URL changes that differ only in volatile query keys or fragment.
        val oldUrl = _tabs.value.firstOrNull { it.id == id }?.url
        // Two URLs that canonicalize the same count as the same page. For example,
        // "/watch?v=1&t=30#c" and "/watch?t=90&v=1" both become "/watch?v=1", so the sniffer,
        // formats and running extraction survive.
        if (oldUrl != null && canonicalSpa(oldUrl) == canonicalSpa(url)) {
            return
        }

        // Reset state for new page.
        extractJobs.remove(id)?.cancel()
        snifferFor(id).reset(url)
        // Drop the expanded-master dedup entries for this tab so a revisited
        // page's master playlist gets expanded again.
        expandedMasters.removeAll { it.startsWith("$id|") }
        val m = updateTab(id) { t ->
            t.copy(
                url = url,
                sniffedMedia = emptyList(),
                extractorTitle = null,
                extractorFormats = emptyList(),
                extractorLoading = false,
                candidates = emptyList(),
                mseDetected = false,
                extractorError = null
            )
        }
        scope.launch {
            val dao = AppDatabase.get(context).tabs()
            m?.let { dao.update(toEntry(it)) }
        }

        // Page state is reset and persisted before classification, so a URL that SniffMatcher does
        // not match still clears the old media.
        val match = SniffMatcher.match(url) ?: return
        when (match.kind) {
            SniffMatcher.Kind.STREAMING -> {
                // Streaming sites: only cross-probe on video pages, not hubs.
                if (isProbablyVideoPage(match.url)) {
                    startExtract(id, match.url)
                }
            }
            SniffMatcher.Kind.DIRECT_MEDIA -> {
                snifferFor(id).feedNetwork(match.url, mime = null, headers = emptyMap())
                publishCandidates(id)
                startExtract(id, match.url)
            }
            SniffMatcher.Kind.INDEX_PAGE -> {
                scope.launch {
                    val scanned = runCatching { PageScanner.scan(match.url) }
                        .getOrDefault(emptyList())
                    if (scanned.isNotEmpty()) {
                        val sniffer = snifferFor(id)
                        scanned.forEach { sf -> sniffer.feedNetwork(sf.url, mime = null, headers = emptyMap()) }
                        publishCandidates(id)
                    }
                }
            }
            SniffMatcher.Kind.GENERIC_PAGE -> {
                startExtract(id, match.url)
            }
        }
    }

    /**
     * For known video sites, true only for URLs that look like a single
     * video page, so hubs aren't cross-probed. Other hosts return true.
     */
    private fun isProbablyVideoPage(url: String): Boolean {
        val lc = url.lowercase()
        val host = runCatching { URI(url).host?.lowercase() }.getOrNull().orEmpty()
        val path = runCatching { URI(url).path }.getOrNull().orEmpty().lowercase()
        return when {
            // Subdomain suffix matching is used. youtu.be links always count as single videos, and
            // lc also checks the query for "/watch".
            host.endsWith("youtube.com") || host.endsWith("youtu.be") ->
                lc.contains("/watch") || lc.contains("/shorts/") || lc.contains("/embed/") || host == "youtu.be"
            host.endsWith("facebook.com") || host == "fb.watch" ->
                path.startsWith("/watch") || path.contains("/video") || path.contains("/reel") ||
                    path.startsWith("/share/v/") || path.startsWith("/share/r/") ||
                    lc.contains("story_fbid=") || host == "fb.watch"
            host.endsWith("instagram.com") ->
                path.startsWith("/reel/") || path.startsWith("/p/") || path.startsWith("/tv/") || path.contains("/reels/")
            host.endsWith("tiktok.com") ->
                path.contains("/video/") || host == "vm.tiktok.com" || path.contains("/photo/")
            host.endsWith("twitter.com") || host.endsWith("x.com") || host.endsWith("vxtwitter.com") ->
                path.contains("/status/")
            host.endsWith("reddit.com") || host == "v.redd.it" ->
                path.contains("/comments/") || host == "v.redd.it"
            host.endsWith("twitch.tv") ->
                path.startsWith("/videos/") || path.contains("/clip/") ||
                    (path.count { it == '/' } == 1 && path.length > 1)
            else -> true
        }
    }

    /** Normalized URL for SPA comparison: no fragment, no volatile query keys, remaining keys sorted. */
    private fun canonicalSpa(url: String): String {
        val q = url.indexOf('?')
        // With no query, only the fragment is stripped. Keys are compared lowercased, but kept
        // pairs keep their original case, and sorting makes parameter order irrelevant.
        if (q < 0) return url.substringBefore('#')
        val base = url.substring(0, q)
        val kept = url.substring(q + 1)
            .substringBefore('#')
            .split('&')
            .filterNot { VOLATILE_QUERY_KEYS.contains(it.substringBefore('=').lowercase()) }
            .sorted()
        // If every key was volatile, the "?" is dropped, so "a?utm_source=x" equals "a".
        return if (kept.isEmpty()) base else "$base?${kept.joinToString("&")}"
    }

    private fun startExtract(id: Long, url: String) {
        updateTab(id) { it.copy(extractorLoading = true) }
        extractJobs[id] = scope.launch {
            try {
                val cookies = runCatching {
                    CookieManager.getInstance().getCookie(url) ?: ""
                }.getOrDefault("")
                // Bounded probe; a null result means it timed out.
                val r = kotlinx.coroutines.withTimeoutOrNull(25_000L) {
                    extractResult(url, cookies)
                }
                // The tab may have navigated or closed while the probe ran. Results are applied
                // only if the tab still shows the URL that started this probe, so a late result
                // never overwrites a newer page's state.
                val stillActive = _tabs.value.firstOrNull { it.id == id }?.url == url
                if (!stillActive) return@launch

                if (r == null) {
                    LogRing.w(TAG, "extract [$id] timed out for $url")
                    updateTab(id) { it.copy(extractorLoading = false, extractorError = "Probe timed out") }
                    return@launch
                }
                if (r.formats.isEmpty()) {
                    LogRing.w(TAG, "extract [$id] no formats for $url")
                    updateTab(id) {
                        it.copy(extractorLoading = false, extractorTitle = r.title, extractorError = "No downloadable formats")
                    }
                    return@launch
                }
                updateTab(id) {
                    it.copy(
                        extractorLoading = false,
                        extractorTitle = r.title,
                        extractorFormats = r.formats,
                        extractorError = null
                    )
                }
                // Feed extractor results into sniffer.
                snifferFor(id).feedExtractor(r)
                publishCandidates(id)
                val s = r.formats.take(8).map { f ->
                    val res = f.height?.let { "${it}p" } ?: (f.abr?.let { "${it.toInt()}k" } ?: "?")
                    val v = if (f.hasVideo) "v" else "-"
                    val a = if (f.hasAudio) "a" else "-"
                    "$res.$v$a/${f.ext.orEmpty()}"
                }.joinToString(" | ")
                LogRing.i(TAG, "extract [$id] $url -> ${r.formats.size} formats: $s")
            } catch (t: Throwable) {
                // The same staleness check applies on failure. Cancellation from onUrlChanged or
                // closeTab also lands here, and the tab's URL has moved on by then, so no error is
                // shown for a cancelled probe.
                val stillActive = _tabs.value.firstOrNull { it.id == id }?.url == url
                if (stillActive) {
                    val raw = t.message ?: t.javaClass.simpleName
                    // This keeps the text after the last "ERROR:" and after its first ": ", capped
                    // at 120 chars. For example, "x ERROR: [site] abc: Video unavailable" becomes
                    // "Video unavailable".
                    val pretty = raw.substringAfterLast("ERROR:").trim().substringAfter(": ").take(120)
                    updateTab(id) { it.copy(extractorLoading = false, extractorError = pretty.ifBlank { "Extract failed" }) }
                }
                LogRing.w(TAG, "extract [$id] failed for $url", t)
            }
        }
    }

    fun onThumbnailReady(id: Long) = updateTab(id) { it.copy(thumbnailVersion = it.thumbnailVersion + 1) }

    fun onTitleChanged(id: Long, title: String) = updateTab(id) { it.copy(title = title) }
    fun onFavicon(id: Long, bm: Bitmap) = updateTab(id) { it.copy(favicon = bm) }
    fun onProgress(id: Long, p: Int) = updateTab(id) { it.copy(progress = p) }
    fun onNavStackChanged(id: Long, back: Boolean, fwd: Boolean) =
        updateTab(id) { it.copy(canGoBack = back, canGoForward = fwd) }

    fun onSniffedMedia(id: Long, url: String): TabModel? = updateTab(id) { t ->
        if (t.sniffedMedia.contains(url)) t
            else t.copy(sniffedMedia = t.sniffedMedia + url)
    }

    /**
     * Feed a network-observed URL into the tab's sniffer and try HLS master
     * expansion with the request headers.
     */
    fun onNetworkSniffed(id: Long, url: String, mime: String?, headers: Map<String, String>) {
        snifferFor(id).feedNetwork(url, mime, headers)
        publishCandidates(id)
        maybeExpandHlsMaster(id, url, headers)
    }

    fun onJsSniffed(id: Long, url: String, jsKind: String, headers: Map<String, String>) {
        snifferFor(id).feedJsFound(url, jsKind, headers)
        publishCandidates(id)
        maybeExpandHlsMaster(id, url, headers)
    }

    fun onMseDetected(id: Long) = updateTab(id) { it.copy(mseDetected = true) }

    /** Expand a captured `.m3u8` URL once per tab and URL. */
    private fun maybeExpandHlsMaster(id: Long, url: String, headers: Map<String, String>) {
        if (!url.contains(".m3u8", ignoreCase = true)) return
        val key = "$id|$url"
        // add returns false when the key is already present. Concurrent sniff callbacks for the
        // same tab and URL therefore launch at most one expansion.
        if (!expandedMasters.add(key)) return   // already expanded for this page
        scope.launch { expandHlsMaster(url, headers, id) }
    }

    fun onPageTitle(id: Long, title: String) {
        snifferFor(id).setPageTitle(title)
        // Candidates are republished only when the sniffer exists and holds something. An empty or
        // absent sniffer is not created here.
        if (sniffers[id]?.isEmpty() == false) publishCandidates(id)
    }

    // ── Permission gateway ──────────────────────────────────────────────

    data class PermPrompt(
        val origin: String,
        val resources: List<String>,
        val onAnswer: (Boolean) -> Unit
    )
    internal val _permPrompt = MutableStateFlow<PermPrompt?>(null)
    val permPrompt: StateFlow<PermPrompt?> = _permPrompt.asStateFlow()

    /**
     * Request permission from the user for a web origin.
     * Checks stored consent first; if any is missing, emits a prompt state.
     * Stored answers are delivered to [onAnswer] on the main thread.
     */
    fun requestPermission(origin: String, resources: List<String>, onAnswer: (Boolean) -> Unit) {
        scope.launch {
            val db = AppDatabase.get(context).permissionGrants()
            // Consent is per resource. Only when every resource has a stored answer is the prompt
            // skipped, and then it is granted only if all of them are granted.
            val stored = resources.mapNotNull { db.lookup(origin, it) }
            if (stored.size == resources.size) {
                val ok = stored.all { it.granted }
                withContext(Dispatchers.Main) { notifyPermissionAnswer(onAnswer, ok) }
                return@launch
            }
            withContext(Dispatchers.Main) { showPermissionPrompt(origin, resources, onAnswer, db) }
        }
    }

    fun answerPermission(granted: Boolean) {
        // The callback runs before the prompt is cleared. If no prompt is pending, this only
        // clears state.
        _permPrompt.value?.onAnswer?.invoke(granted)
        _permPrompt.value = null
    }

    // ── Find in page ────────────────────────────────────────────────────

    data class Finding(val query: String, val current: Int = 0, val total: Int = 0)
    private val _find = MutableStateFlow<Finding?>(null)
    val find: StateFlow<Finding?> = _find.asStateFlow()

    fun startFind(query: String) { _find.value = Finding(query) }
    fun updateFind(current: Int, total: Int) {
        _find.value = _find.value?.copy(current = current, total = total)
    }
    fun endFind() { _find.value = null }

    // ── Autofill events ─────────────────────────────────────────────────

    sealed interface PasswordEvent {
        data class OfferSave(val origin: String, val username: String, val password: String) : PasswordEvent
        data class OfferFill(val origin: String) : PasswordEvent
    }
    private val _passwordEvent = MutableStateFlow<PasswordEvent?>(null)
    val passwordEvent: StateFlow<PasswordEvent?> = _passwordEvent.asStateFlow()

    fun onPasswordSubmit(origin: String, user: String, pass: String) {
        _passwordEvent.value = PasswordEvent.OfferSave(origin, user, pass)
    }

    fun onPasswordFocus(origin: String) {
        _passwordEvent.value = PasswordEvent.OfferFill(origin)
    }

    fun consumePasswordEvent() { _passwordEvent.value = null }

    // ── Link long-press context menu ────────────────────────────────────
    data class LinkContextMenu(val tabId: Long, val linkUrl: String?, val imageUrl: String?, val anchorText: String?)
    private val _linkContext = MutableStateFlow<LinkContextMenu?>(null)
    val linkContext: StateFlow<LinkContextMenu?> = _linkContext.asStateFlow()

    fun openLinkContext(menu: LinkContextMenu) { _linkContext.value = menu }
    fun closeLinkContext() { _linkContext.value = null }

    // ── helpers ──────────────────────────────────────────────────────────

    /**
     * Apply a copy-transform to a tab and emit the new value. Returns the new
     * TabModel (or null if missing) so callers can persist the value that was
     * published.
     */
    private fun updateTab(id: Long, f: (TabModel) -> TabModel): TabModel? {
        var newTab: TabModel? = null
        // The transform runs only on the matching tab. If the id is absent, the list is reassigned
        // unchanged and null is returned. update retries on a concurrent change, so none is lost.
        _tabs.update { tabs -> tabs.map { if (it.id == id) f(it).also { t -> newTab = t } else it } }
        return newTab
    }

    private fun newTabModel(url: String, isIncognito: Boolean = false): TabModel =
        TabModel(id = ids.next(), url = url, isIncognito = isIncognito)

    private suspend fun persistInsert(t: TabModel, makeActive: Boolean) {
        val dao = AppDatabase.get(context).tabs()
        dao.upsert(toEntry(t))
        if (makeActive) {
            dao.clearActive()
            dao.setActive(t.id)
        }
    }

    private fun toEntry(t: TabModel) = TabEntry(
        id = t.id, url = t.url, title = t.title, faviconUrl = null,
        isIncognito = t.isIncognito,
        isActive = t.id == _activeId.value,
        lastVisitedAt = System.currentTimeMillis()
    )

    /** Cancel the scope. */
    fun shutdown() { scope.cancel() }

    companion object {
        private const val TAG = "FameIdm.BrowserState"

        @Volatile private var instance: BrowserState? = null

        fun get(context: Context): BrowserState =
            instance ?: synchronized(this) {
                instance ?: run {
                    val app = context.applicationContext
                    val prefs = BrowserPrefs(app)
                    BrowserState(app, prefs).also { instance = it }
                }
            }

        /** Returns the instance if it has been created, without creating one. */
        fun peek(): BrowserState? = instance

        private val VOLATILE_QUERY_KEYS = setOf(
            "t", "time_continue", "feature", "rco",
            "fbclid", "gclid", "msclkid", "yclid", "dclid",
            "utm_source", "utm_medium", "utm_campaign", "utm_term", "utm_content",
            "ref", "ref_src", "ref_url", "referrer",
            "_ga", "_gid",
        )
    }
}
