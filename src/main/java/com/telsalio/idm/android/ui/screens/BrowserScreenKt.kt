package com.telsalio.idm.android.ui.screens

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telsalio.idm.android.browser.AdBlocker
import com.telsalio.idm.android.browser.AutofillPickerSheet
import com.telsalio.idm.android.browser.BrowserPrefs
import com.telsalio.idm.android.browser.BrowserState
import com.telsalio.idm.android.browser.BrowserToolbar
import com.telsalio.idm.android.browser.ClearDataSheet
import com.telsalio.idm.android.browser.HistoryScreen
import com.telsalio.idm.android.browser.BookmarksScreen
import com.telsalio.idm.android.browser.HomeScreenShortcut
import com.telsalio.idm.android.browser.LinkContextSheet
import com.telsalio.idm.android.browser.MediaCandidate
import com.telsalio.idm.android.browser.MediaPill
import com.telsalio.idm.android.browser.MediaSheet
import com.telsalio.idm.android.browser.MenuAction
import com.telsalio.idm.android.browser.PageActions
import com.telsalio.idm.android.browser.PasswordVault
import com.telsalio.idm.android.browser.PwaInstall
import com.telsalio.idm.android.browser.QrShareSheet
import com.telsalio.idm.android.browser.SavePasswordSheet
import com.telsalio.idm.android.browser.SearchEngine
import com.telsalio.idm.android.browser.SiteInfoSheet
import com.telsalio.idm.android.browser.SpeedDial
import com.telsalio.idm.android.browser.TabPool
import com.telsalio.idm.android.browser.TabSwitcher
import com.telsalio.idm.android.browser.VideoControlsSheet
import com.telsalio.idm.android.browser.clearCookiesForHost
import com.telsalio.idm.android.browser.rememberVoiceSearchLauncher
import com.telsalio.idm.android.download.DownloadService
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.DownloadProtocol
import kotlinx.coroutines.launch

/**
 * Main browser screen: toolbar, page host and overlay sheets.
 */
@Composable
fun BrowserScreen(modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // remember keeps one state, one prefs object and one pool for the lifetime of this
    // composition.
    val state = remember { BrowserState.get(ctx) }
    val prefs = remember { BrowserPrefs(ctx.applicationContext) }
    // The pool is registered with the shared state as soon as it is created, so state operations
    // can reach the tab views.
    val pool = remember { TabPool(ctx, state).also { state.setTabPool(it) } }
    val scope = rememberCoroutineScope()

    // Initialise the ad blocker once for this screen.
    LaunchedEffect(Unit) { AdBlocker.init(ctx) }

    // These defaults (JavaScript on, mobile user agent, ad blocking on, Google) apply only until
    // the stored preferences emit their first value.
    val jsOn by prefs.javascript.collectAsState(initial = true)
    val desktopUa by prefs.desktopUa.collectAsState(initial = false)
    val adBlock by prefs.adBlock.collectAsState(initial = true)
    val searchEngine by prefs.searchEngine.collectAsState(initial = SearchEngine.Google)
    // Re-runs every time the preference changes, keeping the ad blocker in step with the setting.
    LaunchedEffect(adBlock) { AdBlocker.setEnabled(adBlock) }

    val tabs by state.tabs.collectAsState()
    val activeId by state.activeId.collectAsState()
    // active is null when the active id matches no tab. Everything that needs a page is guarded on
    // it.
    val active = tabs.firstOrNull { it.id == activeId }
    val permPrompt by state.permPrompt.collectAsState()
    val find by state.find.collectAsState()
    val pendingFlush by state.pendingIncognitoFlush.collectAsState()
    // Zero means no flush is pending. Any other value asks the pool to wipe incognito data once,
    // and consuming it resets the flag so the flush does not repeat.
    LaunchedEffect(pendingFlush) {
        if (pendingFlush != 0L) { pool.flushIncognitoData(); state.consumeIncognitoFlush() }
    }

    // Resolve bookmark state for the active page.
    val activeUrl = active?.url
    // Keying on the URL resets the flag to false on every navigation until the database lookup
    // below answers, so a stale star never carries over from the previous page.
    var bookmarked by remember(activeUrl) { mutableStateOf(false) }
    LaunchedEffect(activeUrl) {
        // The home page and a blank tab have no URL, so there is nothing to look up.
        val url = active?.url ?: return@LaunchedEffect
        bookmarked = AppDatabase.get(ctx).bookmarks().isBookmarked(url)
    }

    var overlay by remember { mutableStateOf(OverlaySheet.None) }

    // Intercept Back while a tab is active.
    BackHandler(enabled = active != null) { active?.let { if (it.url != null) state.answerBack(pool, it, jsOn, desktopUa) } }
    // Let the pool clean up when the screen leaves composition.
    DisposableEffect(Unit) {
        // The tabs' page views are released only when the screen leaves composition, not when an
        // overlay closes.
        onDispose { pool.releaseAll() }
    }

    val onVoice = rememberVoiceSearchLauncher { q -> goTo(pool, state, jsOn, desktopUa, searchEngine.buildUrl(q)) }

    // Apply a pending media transport command to the active page.
    val mediaTransport by state.mediaTransport.collectAsState()
    // Keying on the active tab id as well as the command means a command that arrives while no tab
    // is active runs as soon as a tab becomes active. The command is consumed only after it has
    // been applied.
    LaunchedEffect(mediaTransport, active?.id) {
        val cmd = mediaTransport ?: return@LaunchedEffect
        val model = active ?: return@LaunchedEffect
        val view = pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa)
        when (cmd) {
            "play" -> view.evaluateJavascript("document.querySelectorAll('video,audio').forEach(e=>e.play&&e.play());", null)
            "pause" -> view.evaluateJavascript("document.querySelectorAll('video,audio').forEach(e=>e.pause&&e.pause());", null)
        }
        // Clearing the command stops a recomposition from replaying the same play or pause.
        state.consumeMediaTransport()
    }

    Scaffold(
        modifier = modifier,
        topBar = {
            val model = active ?: return@Scaffold
            BrowserToolbar(
                model = model,
                mediaCount = model.mediaCount,
                bookmarked = bookmarked,
                tabCount = tabs.size,
                engine = searchEngine,
                onUrl = { u -> goTo(pool, state, jsOn, desktopUa, u) },
                onBack = { pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa).let { if (it.canGoBack()) it.goBack() } },
                onForward = { pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa).let { if (it.canGoForward()) it.goForward() } },
                onReload = { val v = pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa); if (model.progress in 1..99) v.stopLoading() else v.reload() },
                onHome = { goTo(pool, state, jsOn, desktopUa, "fame://home") },
                onShare = { sharePage(ctx, model.url, model.title) },
                onTabs = { overlay = OverlaySheet.TabSwitcher },
                onSniffer = { overlay = OverlaySheet.Sniffer },
                onSiteInfo = { overlay = OverlaySheet.SiteInfo },
                onVoice = onVoice,
                onMenu = { action ->
                    when (action) {
                        MenuAction.NewTab -> state.newTab(incognito = false)
                        MenuAction.NewIncognitoTab -> state.newTab(incognito = true)
                        // toggleBookmark receives the current flag and returns the new one, so the
                        // star updates only after the stored change finishes.
                        MenuAction.ToggleBookmark -> scope.launch { bookmarked = toggleBookmark(ctx, model, bookmarked) }
                        MenuAction.OpenBookmarks -> overlay = OverlaySheet.Bookmarks
                        MenuAction.OpenHistory -> overlay = OverlaySheet.History
                        // Find starts with an empty query, and the bar supplies the real one.
                        MenuAction.FindOnPage -> { state.startFind(""); overlay = OverlaySheet.Find }
                        MenuAction.ReaderMode -> overlay = OverlaySheet.Reader
                        MenuAction.ToggleDesktopUa -> scope.launch { prefs.setDesktopUa(!desktopUa) }
                        MenuAction.SharePage -> sharePage(ctx, model.url, model.title)
                        MenuAction.QrShare -> overlay = OverlaySheet.QrShare
                        MenuAction.SavePage -> PageActions.savePageToDownloads(pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa), model.title) {}
                        MenuAction.SaveToReadingList -> scope.launch { saveToReadingList(ctx, model) }
                        // An untitled page falls back to a fixed title for the print job.
                        MenuAction.Print -> PageActions.print(ctx, pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa), model.title.ifBlank { "Proxa page" })
                        MenuAction.Translate -> PageActions.translate(ctx, model.url)
                        MenuAction.Listen -> PageActions.listen(ctx, pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa))
                        MenuAction.VideoControls -> overlay = OverlaySheet.VideoControls
                        MenuAction.ViewSource -> overlay = OverlaySheet.ViewSource
                        MenuAction.RecentlyClosed -> overlay = OverlaySheet.RecentlyClosed
                        MenuAction.UndoCloseTab -> state.undoLastClose()
                        MenuAction.AddToHomeScreen -> HomeScreenShortcut.pin(ctx, model.url, model.title, model.favicon)
                        MenuAction.InstallPwa -> PwaInstall.detect(pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa), model.url) { m -> if (m != null) PwaInstall.install(ctx, m) else Toast.makeText(ctx, "No PWA manifest on this page", Toast.LENGTH_SHORT).show() }
                        MenuAction.ClearBrowsingData -> overlay = OverlaySheet.ClearData
                        // Settings is not handled on this screen, so this action does nothing.
                        MenuAction.OpenSettings -> { /* Not handled on this screen. */ }
                    }
                },
            )
        },
    ) { inner ->
        Box(modifier = Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.TopStart) {
            // The media pill is drawn after the page content, so it overlays the page at the top
            // end.
            active?.let { model ->
                if (model.isHome()) {
                    SpeedDial(modifier = Modifier.fillMaxSize(), onUrl = { u -> goTo(pool, state, jsOn, desktopUa, u) })
                } else {
                    WebViewHost(model, pool, jsOn, desktopUa, Modifier.fillMaxSize())
                }

                // Media pill opens the sniffer sheet.
                val mediaCount = model.candidates.size
                MediaPill(
                    count = mediaCount,
                    onClick = { overlay = OverlaySheet.Sniffer },
                    modifier = Modifier.align(Alignment.TopEnd).padding(12.dp),
                    error = model.extractorError,
                )
            }
        }
    }

    // Link context menu.
    val linkMenu by state.linkContext.collectAsState()
    // The link sheet is shown for as long as the state holds a link context, and dismissing it
    // clears that context.
    linkMenu?.let { link ->
        LinkContextSheet(
            link = link,
            onOpen = { url, newTab -> state.openInNewTab(url, newTab) },
            onDismiss = { state.closeLinkContext() },
        )
    }

    // Password save / autofill prompts.
    val passwordEvent by state.passwordEvent.collectAsState()
    passwordEvent?.let { ev ->
        when (ev) {
            is BrowserState.PasswordEvent.OfferSave -> {
                // The vault is remembered inside this branch, so it lives only while the save
                // offer is on screen.
                val vault = remember { PasswordVault(ctx.applicationContext) }
                SavePasswordSheet(
                    origin = ev.origin, username = ev.username, password = ev.password,
                    onSave = {
                        scope.launch {
                            vault.save(ev.origin, ev.username, ev.password)
                            // The event is consumed only after the save completes, so the sheet
                            // stays up while the write is in progress.
                            state.consumePasswordEvent()
                        }
                    },
                    onDismiss = { state.consumePasswordEvent() },
                )
            }
            is BrowserState.PasswordEvent.OfferFill -> {
                // The tab id is captured while the sheet is composed. If there was no active tab,
                // picking an entry just closes the prompt.
                val modelId = active?.id
                AutofillPickerSheet(
                    origin = ev.origin,
                    onPick = { record, password ->
                        modelId?.let { pool.autofillInto(it, record.username, password) }
                        state.consumePasswordEvent()
                    },
                    onDismiss = { state.consumePasswordEvent() },
                )
            }
        }
    }

    // Only one overlay shows at a time. Overlays that need a page render nothing while no tab is
    // active.
    when (overlay) {
        // Closing a tab both removes it from the state and frees its page view in the pool.
        OverlaySheet.TabSwitcher -> TabSwitcher(
            tabs = tabs, activeId = activeId, pool = pool,
            onSelect = { id -> state.activate(id) },
            onClose = { id -> state.closeTab(id); pool.release(id) },
            onNewTab = { state.newTab(false); overlay = OverlaySheet.None },
            onNewIncognito = { state.newTab(true); overlay = OverlaySheet.None },
            onDismiss = { overlay = OverlaySheet.None },
            onPin = { id -> state.togglePin(id) },
            onOpenUrl = { id -> tabs.firstOrNull { it.id == id }?.url?.let { u -> goTo(pool, state, jsOn, desktopUa, u) } },
            onCloseOthers = { id -> state.closeOtherTabs(id) },
        )
        OverlaySheet.History -> HistoryScreen(
            onOpen = { u -> goTo(pool, state, jsOn, desktopUa, u) },
            onDismiss = { overlay = OverlaySheet.None },
        )
        OverlaySheet.Bookmarks -> BookmarksScreen(
            onOpen = { u -> goTo(pool, state, jsOn, desktopUa, u) },
            onDismiss = { overlay = OverlaySheet.None },
        )
        // The title prefers the extractor's title, then the page title, and uses a fixed label
        // only when both are blank.
        OverlaySheet.Sniffer -> active?.let { model ->
            MediaSheet(
                candidates = model.candidates,
                title = (model.extractorTitle ?: model.title).ifBlank { "Download from this page" },
                onDownload = { c ->
                    val name = c.preferredName ?: (model.extractorTitle ?: model.title).ifBlank { "download" }
                    val isHls = c.kind == MediaCandidate.Kind.PLAYLIST && c.ext?.lowercase() == "m3u8"
                    val protocol = if (isHls) DownloadProtocol.HLS else DownloadProtocol.PROGRESSIVE
                    val pairedAudio = c.pairedAudio
                    if (pairedAudio != null && !isHls) {
                        // A candidate that already names its paired audio is downloaded as a
                        // video-plus-audio pair. HLS playlists skip this branch because they go
                        // through the HLS protocol instead.
                        DownloadService.enqueuePair(ctx, c.url, pairedAudio.url, name, c.headers)
                    } else if (c.kind == MediaCandidate.Kind.VIDEO && !isHls) {
                        // Pair a video-only stream with the best matching audio track.
                        val audios = model.candidates.filter { it.kind == MediaCandidate.Kind.AUDIO }
                        // A video-only stream is paired with audio in this order: the
                        // highest-bitrate audio whose container fits the video's, else the first
                        // audio from the same source and host, else the highest-bitrate audio of
                        // any kind. A missing abr counts as 0.0, so unrated tracks lose to rated
                        // ones.
                        val audio = audios.filter { containerCompatible(c.ext, it.ext) }.maxByOrNull { it.abr ?: 0.0 }
                            ?: audios.firstOrNull { it.source == c.source && sameHost(it.url, c.url) }
                            ?: audios.maxByOrNull { it.abr ?: 0.0 }
                        // When the page offers no audio tracks at all, the video is enqueued by
                        // itself rather than dropped.
                        if (audio != null) {
                            DownloadService.enqueuePair(ctx, c.url, audio.url, name, c.headers)
                        } else {
                            DownloadService.enqueue(ctx, c.url, name, c.headers)
                        }
                    } else {
                        // Only this branch passes the protocol, so an m3u8 playlist is downloaded
                        // as HLS and everything else as progressive.
                        DownloadService.enqueue(ctx, c.url, name, c.headers, protocol)
                    }
                    overlay = OverlaySheet.None
                },
                onDismiss = { overlay = OverlaySheet.None },
                mseDetected = model.mseDetected,
                error = model.extractorError,
            )
        }
        OverlaySheet.Find -> active?.let { model ->
            FindOnPageBar(
                pool, model, jsOn, desktopUa, find,
                onFind = { cur, total -> state.updateFind(cur, total) },
                onQuery = { q -> state.startFind(q) },
                onClose = { state.endFind(); overlay = OverlaySheet.None },
            )
        }
        OverlaySheet.Reader -> active?.let { model ->
            ReaderSheet(model, pool, jsOn, desktopUa, onClose = { overlay = OverlaySheet.None })
        }
        OverlaySheet.SiteInfo -> active?.let { model ->
            SiteInfoSheet(
                url = model.url, title = model.title, incognito = model.isIncognito,
                onReload = { pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa).reload() },
                onReader = { overlay = OverlaySheet.Reader },
                onShare = { sharePage(ctx, model.url, model.title) },
                onClearCookies = { host -> clearCookiesForHost(host) },
                onDismiss = { overlay = OverlaySheet.None },
            )
        }
        OverlaySheet.ClearData -> ClearDataSheet(onDismiss = { overlay = OverlaySheet.None })
        OverlaySheet.QrShare -> active?.let { model ->
            QrShareSheet(url = model.url, onShare = { sharePage(ctx, model.url, model.title) }, onDismiss = { overlay = OverlaySheet.None })
        }
        OverlaySheet.RecentlyClosed -> RecentlyClosedSheet(state, onClose = { overlay = OverlaySheet.None })
        OverlaySheet.ViewSource -> active?.let { model ->
            ViewSourceSheet(model, pool, jsOn, desktopUa, onClose = { overlay = OverlaySheet.None })
        }
        OverlaySheet.VideoControls -> active?.let { model ->
            VideoControlsSheet(pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa), onClose = { overlay = OverlaySheet.None })
        }
        OverlaySheet.None -> Unit
    }

    // Site permission prompt.
    permPrompt?.let { p ->
        AlertDialog(
            onDismissRequest = { state.answerPermission(false) },
            confirmButton = { TextButton(onClick = { state.answerPermission(true) }) { Text("Allow") } },
            dismissButton = { TextButton(onClick = { state.answerPermission(false) }) { Text("Deny") } },
            title = { Text("Site permission") },
            text = { Text("${p.origin}\n\nis asking for: ${p.resources.joinToString()}") },
        )
    }
}
