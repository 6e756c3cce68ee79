/*
 * Runs the browser UI: a toolbar, the active tab's page or speed dial, a media pill, and one
 * overlay sheet at a time, all fed by a shared BrowserState and a TabPool of WebViews keyed by tab
 * id. BrowserScreen collects state and preference flows and turns toolbar and menu actions into
 * calls on the state, the pool or the download service, or into a change of the overlay value.
 * Most navigation goes through goTo, which loads the URL into the active tab's pooled WebView.
 * WebViewHost moves that pooled WebView into a FrameLayout for display. The pool is tied to the
 * state when it is created, and all of its views are released when the screen leaves composition.
 */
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
import androidx.compose.runtime.key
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
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.runtime.State
import androidx.compose.ui.viewinterop.AndroidView
import com.telsalio.idm.android.browser.PrivacyToggles
import com.telsalio.idm.android.browser.TabModel
import com.telsalio.idm.android.browser.normalise
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import com.telsalio.idm.android.browser.ReaderMode
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.clickable
import androidx.compose.runtime.DisposableEffectResult
import com.telsalio.idm.android.storage.BookmarkEntry
import com.telsalio.idm.android.browser.addToReadingList
import android.content.Intent
import androidx.compose.ui.text.font.FontFamily

/**
 * Main browser screen: toolbar, page host and overlay sheets.
 */
@Composable
fun BrowserScreen(onOpenSettings: () -> Unit, modifier: Modifier = Modifier) {
    val ctx = LocalContext.current
    // Remembered so that recompositions keep the same state holder; every flow collected below
    // comes from this object.
    val state = remember { BrowserState.get(ctx) }
    val prefs = remember { BrowserPrefs(ctx.applicationContext) }
    // The pool is stored on the state as soon as it is built, so the state can reach it.
    // viewFor(id, incognito, js, desktopUa) is how every part of this file gets a tab's WebView.
    val pool = remember { TabPool(ctx, state).also { state.tabPool = it } }
    val scope = rememberCoroutineScope()

    // Initialise the ad blocker once for this screen.
    LaunchedEffect(Unit) { AdBlocker.init(ctx) }

    // Each preference flow is read with a starting value that is used until its first emission:
    // JavaScript on, desktop user agent off, ad blocking on, and Google as the search engine.
    val jsOn by prefs.javascript.collectAsState(initial = true)
    val desktopUa by prefs.desktopUa.collectAsState(initial = false)
    val adBlock by prefs.adBlock.collectAsState(initial = true)
    val searchEngine by prefs.searchEngine.collectAsState(initial = SearchEngine.Google)
    // Runs again each time adBlock changes. The starting value of true is also pushed to AdBlocker
    // once, before the stored preference arrives.
    LaunchedEffect(adBlock) { AdBlocker.setEnabled(adBlock) }

    val tabs by state.tabs.collectAsState()
    val activeId by state.activeId.collectAsState()
    // This is null when no tab id matches activeId. The toolbar, the page area and the
    // tab-dependent sheets then render nothing.
    val active = tabs.firstOrNull { it.id == activeId }
    val permPrompt by state.permPrompt.collectAsState()
    val find by state.find.collectAsState()
    val pendingFlush by state.pendingIncognitoFlush.collectAsState()
    // pendingFlush is a signal, and 0 means nothing is pending. For any other value the pool
    // flushes incognito data first, and only then is the request acknowledged through
    // consumeIncognitoFlush.
    LaunchedEffect(pendingFlush) {
        if (pendingFlush != 0L) { pool.flushIncognitoData(); state.consumeIncognitoFlush() }
    }

    // Resolve bookmark state for the active page.
    val activeUrl = active?.url
    // Keyed on activeUrl, so the flag drops back to false on every URL change and stays false
    // until the database lookup below finishes.
    var bookmarked by remember(activeUrl) { mutableStateOf(false) }
    LaunchedEffect(activeUrl) {
        // Returns without a lookup when there is no active tab, which leaves the flag false.
        val url = active?.url ?: return@LaunchedEffect
        bookmarked = AppDatabase.get(ctx).bookmarks().isBookmarked(url)
    }

    // Holds the single overlay sheet to show. None shows nothing, and each sheet's dismiss
    // callback sets it back to None.
    var overlay by remember { mutableStateOf(OverlaySheet.None) }

    // Intercept Back while a tab is active.
    BackHandler(enabled = active != null) { active?.let { if (it.url != null) onTabBack(it, pool, state, jsOn, desktopUa) } }
    // Let the pool clean up when the screen leaves composition.
    DisposableEffect(Unit) {
        // Releases every pooled WebView when BrowserScreen leaves composition.
        onDispose { pool.releaseAll() }
    }

    // A recognised phrase is turned into a search URL for the current engine and loaded into the
    // active tab through goTo.
    val onVoice = rememberVoiceSearchLauncher { q -> goTo(pool, state, jsOn, desktopUa, searchEngine.searchUrl(q)) }

    // Apply a pending media transport command to the active page.
    val mediaTransport by state.mediaTransport.collectAsState()
    // Keyed on both the command and the active tab id. If no tab is active, the effect returns
    // before the command is consumed, so the command stays pending and runs once a tab becomes
    // active.
    LaunchedEffect(mediaTransport, active?.id) {
        val cmd = mediaTransport ?: return@LaunchedEffect
        val model = active ?: return@LaunchedEffect
        val view = pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa)
        // Only "play" and "pause" inject script, which targets every video and audio element on
        // the page. Any other command runs nothing but is still consumed below.
        when (cmd) {
            "play" -> view.evaluateJavascript("document.querySelectorAll('video,audio').forEach(e=>e.play&&e.play());", null)
            "pause" -> view.evaluateJavascript("document.querySelectorAll('video,audio').forEach(e=>e.pause&&e.pause());", null)
        }
        // Reached for every non-null command while a tab is active, whether or not it was
        // recognised.
        state.consumeMediaTransport()
    }

    // The topBar lambda returns early when there is no active tab, so no toolbar is drawn.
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
                onHome = { goTo(pool, state, jsOn, desktopUa, TabModel.ABOUT_HOME) },
                onShare = { sharePage(ctx, model.url, model.title) },
                onTabs = { overlay = OverlaySheet.TabSwitcher },
                onSniffer = { overlay = OverlaySheet.Sniffer },
                onSiteInfo = { overlay = OverlaySheet.SiteInfo },
                onVoice = onVoice,
                onMenu = { action ->
                    when (action) {
                        // Both new-tab actions only go through the state. Which tab becomes active
                        // is left to BrowserState.
                        MenuAction.NewTab -> state.newTab(incognito = false)
                        MenuAction.NewIncognitoTab -> state.newTab(incognito = true)
                        // model and bookmarked are captured at recomposition, so the toggle acts
                        // on the URL and flag shown when the menu was built. The local flag is
                        // updated only once the coroutine finishes.
                        MenuAction.ToggleBookmark -> scope.launch { bookmarked = toggleBookmark(ctx, model, bookmarked) }
                        MenuAction.OpenBookmarks -> overlay = OverlaySheet.Bookmarks
                        MenuAction.OpenHistory -> overlay = OverlaySheet.History
                        // The find query is reset to empty before the sheet opens, so the field
                        // starts blank.
                        MenuAction.FindOnPage -> { state.startFind(""); overlay = OverlaySheet.Find }
                        MenuAction.ReaderMode -> overlay = OverlaySheet.Reader
                        // Saving the flipped value makes desktopUa emit again. The recomposition
                        // then passes the new flag to viewFor and reapplySettings.
                        MenuAction.ToggleDesktopUa -> scope.launch { prefs.setDesktopUa(!desktopUa) }
                        MenuAction.SharePage -> sharePage(ctx, model.url, model.title)
                        MenuAction.QrShare -> overlay = OverlaySheet.QrShare
                        // The completion callback is empty, so no result is shown for this action.
                        MenuAction.SavePage -> PageActions.savePageToDownloads(pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa), model.title) {}
                        MenuAction.SaveToReadingList -> scope.launch { saveToReadingList(ctx, model) }
                        // A blank page title is replaced by a fixed label for the print job name.
                        MenuAction.Print -> PageActions.print(ctx, pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa), model.title.ifBlank { "Proxa page" })
                        MenuAction.Translate -> PageActions.translate(ctx, model.url)
                        MenuAction.Listen -> PageActions.listen(ctx, pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa))
                        MenuAction.VideoControls -> overlay = OverlaySheet.VideoControls
                        MenuAction.ViewSource -> overlay = OverlaySheet.ViewSource
                        MenuAction.RecentlyClosed -> overlay = OverlaySheet.RecentlyClosed
                        MenuAction.UndoCloseTab -> state.undoLastClose()
                        MenuAction.AddToHomeScreen -> HomeScreenShortcut.pin(ctx, model.url, model.title, model.favicon)
                        // detect hands back a manifest or null through its callback. Null shows a
                        // short toast instead of starting an install.
                        MenuAction.InstallPwa -> PwaInstall.detect(pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa), model.url) { m -> if (m != null) PwaInstall.install(ctx, m) else Toast.makeText(ctx, "No PWA manifest on this page", Toast.LENGTH_SHORT).show() }
                        MenuAction.ClearBrowsingData -> overlay = OverlaySheet.ClearData
                        MenuAction.OpenSettings -> onOpenSettings()
                    }
                },
            )
        },
    ) { inner ->
        Box(modifier = Modifier.fillMaxSize().padding(inner), contentAlignment = Alignment.TopStart) {
            active?.let { model ->
                if (model.isHome) {
                    // Home tabs show the speed dial instead of a WebView. A chosen tile is loaded
                    // through goTo into the active tab.
                    SpeedDial(modifier = Modifier.fillMaxSize(), onUrl = { u -> goTo(pool, state, jsOn, desktopUa, u) })
                } else {
                    // One host per tab, so a tab shown for the first time loads its page.
                    key(model.id) { WebViewHost(model, pool, jsOn, desktopUa, Modifier.fillMaxSize()) }
                }

                // Media pill opens the sniffer sheet.
                val mediaCount = model.candidates.size
                // The count is the size of the candidates list, which is the same list the sniffer
                // sheet shows. Tapping the pill opens that sheet.
                MediaPill(
                    count = mediaCount,
                    onClick = { overlay = OverlaySheet.Sniffer },
                    modifier = Modifier.align(Alignment.TopEnd).padding(12.dp),
                    errorText = model.extractorError,
                )
            }
        }
    }

    // Link context menu.
    val linkMenu by state.linkContext.collectAsState()
    // Shown whenever the state holds a link context. Dismissing it clears that context through
    // closeLinkContext.
    linkMenu?.let { link ->
        LinkContextSheet(
            link = link,
            onOpen = { url, newTab -> state.openInNewTab(url, newTab) },
            onDismiss = { state.closeLinkContext() },
        )
    }

    // Password save / autofill prompts.
    val passwordEvent by state.passwordEvent.collectAsState()
    // A password prompt is shown while an event is pending. Every button path ends in
    // consumePasswordEvent, which removes the prompt.
    passwordEvent?.let { ev ->
        when (ev) {
            is BrowserState.PasswordEvent.OfferSave -> {
                // Because this remember sits inside the OfferSave branch, the vault lives only
                // while that branch stays composed. Leaving the branch and returning to it builds
                // a new PasswordVault.
                val vault = remember { PasswordVault(ctx.applicationContext) }
                SavePasswordSheet(
                    origin = ev.origin, username = ev.username, password = ev.password,
                    onSave = {
                        scope.launch {
                            // The save runs before the event is consumed, so the sheet stays up
                            // until the save returns. If save throws, the consume call is skipped.
                            vault.save(ev.origin, ev.username, ev.password)
                            state.consumePasswordEvent()
                        }
                    },
                    onDismiss = { state.consumePasswordEvent() },
                )
            }
            is BrowserState.PasswordEvent.OfferFill -> {
                // The tab id is read when the sheet is composed. With no active tab, picking an
                // entry only consumes the event and fills nothing.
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

    // Each non-None value draws exactly one sheet. Branches that need a tab draw nothing while
    // active is null, but overlay keeps its value, so the sheet appears once a tab is active
    // again.
    when (overlay) {
        // Closing a tab removes it from the state and also releases its pooled WebView. Selecting
        // a tab leaves the switcher open, while the new-tab buttons close it.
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
        // Opening an entry loads it into the active tab. The sheet closes only through its own
        // dismiss callback.
        OverlaySheet.History -> HistoryScreen(
            onOpen = { u -> goTo(pool, state, jsOn, desktopUa, u) },
            onDismiss = { overlay = OverlaySheet.None },
        )
        // Behaves like the history sheet: onOpen loads into the active tab and leaves the sheet
        // open.
        OverlaySheet.Bookmarks -> BookmarksScreen(
            onOpen = { u -> goTo(pool, state, jsOn, desktopUa, u) },
            onDismiss = { overlay = OverlaySheet.None },
        )
        // Download routing. A PLAYLIST candidate with ext "M3U8" lowercases to m3u8, so it is HLS
        // and skips both pairing branches to reach the final enqueue with DownloadProtocol.HLS. A
        // VIDEO candidate that is not HLS is paired with audio when any audio candidate exists.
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
                        // An audio track the extractor already attached wins over any search of
                        // the page's audio candidates.
                        DownloadService.enqueuePair(ctx, c.url, pairedAudio.url, name, c.headers)
                    } else if (c.kind == MediaCandidate.Kind.VIDEO && !isHls) {
                        // Pair a video-only stream with the best matching audio track.
                        val audios = model.candidates.filter { it.kind == MediaCandidate.Kind.AUDIO }
                        // Picks audio in order. First comes the highest abr among
                        // container-compatible tracks, with a missing abr counted as 0.0. Next
                        // comes any track with the same source and host. Last comes the highest
                        // abr overall. The last step returns a track whenever any audio exists.
                        // Example: mp4 video with m4a at 128 and webm at 160 gives m4a.
                        val audio = audios.filter { containerCompatible(c.ext, it.ext) }.maxByOrNull { it.abr ?: 0.0 }
                            ?: audios.firstOrNull { it.source == c.source && sameHost(it.url, c.url) }
                            ?: audios.maxByOrNull { it.abr ?: 0.0 }
                        // audio is null only when the page has no AUDIO candidates at all.
                        if (audio != null) {
                            DownloadService.enqueuePair(ctx, c.url, audio.url, name, c.headers)
                        } else {
                            // A video-only stream with no audio on the page is enqueued alone, and
                            // no protocol argument is passed.
                            DownloadService.enqueue(ctx, c.url, name, c.headers)
                        }
                    } else {
                        // HLS playlists and every remaining kind, such as audio or non-m3u8
                        // playlists, are enqueued with the protocol chosen above.
                        DownloadService.enqueue(ctx, c.url, name, c.headers, protocol)
                    }
                    overlay = OverlaySheet.None
                },
                onDismiss = { overlay = OverlaySheet.None },
                mseDetected = model.mseDetected,
                error = model.extractorError,
            )
        }
        // The sheet's query and counter come from the state's find value. Closing it ends the find
        // in the state before hiding the sheet.
        OverlaySheet.Find -> active?.let { model ->
            FindOnPageBar(
                pool, model, jsOn, desktopUa, find,
                onUpdate = { cur, total -> state.updateFind(cur, total) },
                onSetQuery = { q -> state.startFind(q) },
                onDismiss = { state.endFind(); overlay = OverlaySheet.None },
            )
        }
        // Reader extraction runs against the active tab's pooled WebView.
        OverlaySheet.Reader -> active?.let { model ->
            ReaderSheet(model, pool, jsOn, desktopUa, onDismiss = { overlay = OverlaySheet.None })
        }
        // Reload from this sheet always reloads, even during a load. The toolbar's reload button
        // stops loading instead while progress is between 1 and 99.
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
        // Needs no active tab, so it shows even when no tab is selected.
        OverlaySheet.ClearData -> ClearDataSheet(onDismiss = { overlay = OverlaySheet.None })
        // The QR sheet and its share button both use the active tab's URL.
        OverlaySheet.QrShare -> active?.let { model ->
            QrShareSheet(url = model.url, onShare = { sharePage(ctx, model.url, model.title) }, onDismiss = { overlay = OverlaySheet.None })
        }
        // Reads the closed-tab list straight from the state and needs no active tab.
        OverlaySheet.RecentlyClosed -> RecentlyClosedSheet(state, onDismiss = { overlay = OverlaySheet.None })
        // Fetches the source from the active tab's pooled WebView.
        OverlaySheet.ViewSource -> active?.let { model ->
            ViewSourceSheet(model, pool, jsOn, desktopUa, onDismiss = { overlay = OverlaySheet.None })
        }
        // Receives the pooled WebView directly, and its media controls act on that view.
        OverlaySheet.VideoControls -> active?.let { model ->
            VideoControlsSheet(pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa), onClose = { overlay = OverlaySheet.None })
        }
        // Nothing is drawn for None.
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

// ---- Event handlers -----------------------------------------------------

private fun onNavigate(
    pool: TabPool, state: BrowserState,
    jsOn: State<Boolean>, desktopUa: State<Boolean>, url: String,
) = goTo(pool, state, jsOn.value, desktopUa.value, url)

/**
 * Blank input is ignored. Other text goes through normalise with the current engine, which
 * produces either a URL or a search URL, and is then loaded through goTo.
 */
private fun onAddressSubmit(
    pool: TabPool, state: BrowserState,
    jsOn: State<Boolean>, desktopUa: State<Boolean>,
    searchEngine: State<SearchEngine>, text: String,
) {
    if (text.isNotBlank()) {
        val target = normalise(text, searchEngine.value)
        goTo(pool, state, jsOn.value, desktopUa.value, target)
    }
}

private fun onOpenUrl(
    pool: TabPool, state: BrowserState,
    jsOn: State<Boolean>, desktopUa: State<Boolean>, url: String,
) {
    goTo(pool, state, jsOn.value, desktopUa.value, url)
}

private fun onReload(
    pool: TabPool, active: TabModel,
    jsOn: State<Boolean>, desktopUa: State<Boolean>,
) {
    pool.viewFor(active.id, active.isIncognito, jsOn.value, desktopUa.value).reload()
}

/**
 * Back first steps through the WebView's history. With no history left, a non-home tab is closed
 * and a home tab is left as it is, so Back on a home tab with no history does nothing.
 */
private fun onTabBack(
    active: TabModel?, pool: TabPool, state: BrowserState,
    jsOn: Boolean, desktopUa: Boolean,
) {
    if (active == null) return
    val wv = pool.viewFor(active.id, active.isIncognito, jsOn, desktopUa)
    if (wv.canGoBack()) {
        wv.goBack()
    } else if (active.isHome.not()) {
        state.closeTab(active.id)
    }
}

private fun onShare(ctx: Context, active: TabModel) {
    sharePage(ctx, active.url, active.title)
}

// Hands the pending password event to the vault in the background, then marks it consumed.
private fun onPasswordEvent(
    scope: CoroutineScope, state: BrowserState, vault: PasswordVault,
    event: BrowserState.PasswordEvent,
) {
    // The save is launched in the background and consume is called right after the launch, without
    // waiting for the save. An OfferFill event is only consumed.
    scope.launch {
        (event as? BrowserState.PasswordEvent.OfferSave)?.let { savePasswordOffer(vault, it) }
    }
    state.consumePasswordEvent()
}

// The per-tab mute/unmute button. Flips the flag, then pauses the tab's WebView
// if it was not muted before and resumes it otherwise.
private fun onToggleMute(
    state: BrowserState, pool: TabPool,
    tabs: State<List<TabModel>>,
    jsOn: State<Boolean>, desktopUa: State<Boolean>, tabId: Long,
) {
    state.toggleMute(tabId)
    // If the tab is gone, the function stops after the flag is flipped and leaves the WebView
    // untouched.
    val tab = tabs.value.firstOrNull { it.id == tabId } ?: return
    val wv = pool.viewFor(tabId, tab.isIncognito, jsOn.value, desktopUa.value)
    // runCatching swallows any exception from onPause or onResume.
    if (!tab.muted) runCatching { wv.onPause() } else runCatching { wv.onResume() }
}

// Hosts the tab's pooled WebView inside a FrameLayout.
@Composable
private fun WebViewHost(
    model: TabModel,
    pool: TabPool,
    jsOn: Boolean,
    desktopUa: Boolean,
    modifier: Modifier = Modifier,
) {
    // AndroidView calls factory only once per host. Later changes to these keys reach the view
    // only through update, which is why update also re-attaches the view and reapplies settings.
    val factory: (Context) -> FrameLayout = remember(pool, model, jsOn, desktopUa) {
        { ctx -> createLayout(pool, model, jsOn, desktopUa, ctx) }
    }
    val update: (FrameLayout) -> Unit = remember(pool, model, jsOn, desktopUa) {
        { container -> updateLayout(pool, model, jsOn, desktopUa, container) }
    }
    AndroidView(factory = factory, modifier = modifier, update = update)
}

private fun createLayout(
    pool: TabPool,
    model: TabModel,
    jsOn: Boolean,
    desktopUa: Boolean,
    ctx: Context,
): FrameLayout {
    val container = FrameLayout(ctx).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
    }
    // The pooled WebView may still be attached to another host. Detaching it below prevents adding
    // a view that already has a parent.
    val wv = pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa)
    // A WebView can only have one parent — detach before reparenting to this host.
    (wv.parent as? ViewGroup)?.removeView(wv)
    container.addView(wv)
    // A fresh WebView has no page yet; load the real URL instead of about:blank.
    if ((wv.url == null || wv.url == "about:blank") && model.url.startsWith("http")) {
        // Loads only when the model URL starts with "http", passing PrivacyToggles.headers() as
        // extra request headers. Other URLs leave the view on its current blank page.
        wv.loadUrl(model.url, PrivacyToggles.headers())
    }
    return container
}

private fun updateLayout(
    pool: TabPool,
    model: TabModel,
    jsOn: Boolean,
    desktopUa: Boolean,
    container: FrameLayout,
) {
    val wv = pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa)
    // Compares by identity. If the pool now returns a different WebView for this tab, the
    // container drops its old child and takes the new one.
    val current = container.getChildAt(0) as? WebView
    if (current !== wv) {
        container.removeAllViews()
        (wv.parent as? ViewGroup)?.removeView(wv)
        container.addView(wv)
    }
    // Runs on every update, so toggling JavaScript or desktop mode takes effect without recreating
    // the host.
    pool.reapplySettings(model.id, jsOn, desktopUa)
}

/**
 * Fixed labels for the find sheet's field and buttons.
 */
@Composable
private fun FindPlaceholder() = Text("Find in page")

@Composable
private fun FindPreviousLabel() = Text("Previous")

@Composable
private fun FindNextLabel() = Text("Next")

@Composable
private fun FindCloseLabel() = Text("Close")

/**
 * Bottom sheet for searching text in the tab's WebView. Match results are
 * reported through [onUpdate] as a 1-based current index and a total.
 */
@Composable
private fun FindOnPageBar(
    pool: TabPool,
    model: TabModel,
    jsOn: Boolean,
    desktopUa: Boolean,
    find: BrowserState.Finding?,
    onUpdate: (current: Int, total: Int) -> Unit,
    onSetQuery: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The find listener is set once when the sheet opens. Only final results are forwarded, and
    // WebView's 0-based index is shifted by one. Example: the first of 5 matches arrives as 0, 5,
    // done and is reported as 1 / 5.
    val webView = pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa)
    LaunchedEffect(Unit) {
        webView.setFindListener { current, total, done -> if (done) onUpdate(current + 1, total) }
    }
    // Removes the match highlights from the page when the sheet leaves composition.
    DisposableEffect(Unit) { onDispose { webView.clearMatches() } }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text("Find on page", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            // The query is stored in the state first, and the field shows it from there. A blank
            // query clears the highlights. Other text starts an async search whose counts arrive
            // through the listener.
            OutlinedTextField(
                value = find?.query ?: "",
                onValueChange = { query ->
                    onSetQuery(query)
                    if (query.isBlank()) webView.clearMatches() else webView.findAllAsync(query)
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { FindPlaceholder() },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // The counter is hidden until a find session exists in the state.
            if (find != null) Text(
                "${find.current} / ${find.total}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // findNext(false) moves backward through the matches, and findNext(true) moves
                // forward.
                TextButton(onClick = { webView.findNext(false) }) { FindPreviousLabel() }
                TextButton(onClick = { webView.findNext(true) }) { FindNextLabel() }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onDismiss) { FindCloseLabel() }
            }
        }
    }
}

// Bottom sheet that extracts the tab's readable content and renders it in a WebView.
@Composable
private fun ReaderSheet(
    model: TabModel,
    pool: TabPool,
    jsOn: Boolean,
    desktopUa: Boolean,
    onDismiss: () -> Unit
) {
    val ctx = LocalContext.current
    // Local state for the extraction result: html stays null until it is ready, and error, once
    // set, replaces everything else in the sheet.
    var html by remember { mutableStateOf<String?>(null) }
    var title by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on the tab id, so extraction runs once per tab shown in this sheet. Its callbacks fill
    // in the title and html, or the error.
    LaunchedEffect(model.id) {
        val wv = pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa)
        ReaderMode.extract(
            ctx,
            wv,
            onReady = { t, h -> title = t; html = h },
            onError = { e -> error = e }
        )
    }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            when {
                // The error is checked before html, so a failed extraction shows its message even
                // if html was set earlier.
                error != null -> Text(error!!, modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                html == null -> Text("Extracting…", modifier = Modifier.padding(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                else -> AndroidView(
                    factory = { context ->
                        WebView(context).apply {
                            // The reader view runs with JavaScript off. Its content is rendered
                            // once inside factory from the extracted title and html, with the
                            // tab's URL also passed to render.
                            settings.javaScriptEnabled = false
                            ReaderMode.render(context, this, title, html!!, model.url)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(600.dp)
                )
            }
        }
    }
}

/** View page source — the page's HTML in a bottom sheet. */
@Composable
private fun ViewSourceSheet(
    model: TabModel,
    pool: TabPool,
    jsOn: Boolean,
    desktopUa: Boolean,
    onDismiss: () -> Unit
) {
    // Keyed on the tab id, so switching tabs resets the text to the loading placeholder until new
    // source arrives.
    var src by remember(model.id) { mutableStateOf<String?>(null) }
    LaunchedEffect(model.id) {
        val w = pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa)
        // The source arrives through a callback that replaces the placeholder.
        PageActions.viewSource(w) { s -> src = s }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp).height(560.dp)) {
            Text("Page source", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            // weight(1f) lets the text box take the space left in the fixed 560dp column and
            // scroll inside it.
            Box(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
                Text(
                    src ?: "Loading…",
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

private fun sameHost(a: String, b: String): Boolean {
    return try {
        val ha = java.net.URI(a).host
        val hb = java.net.URI(b).host
        ha?.equals(hb, ignoreCase = true) ?: false
    } catch (_: Throwable) { false }
}

/** Whether the audio format fits the video's container; unknown or unlisted combinations count as compatible. */
private fun containerCompatible(videoExt: String?, audioExt: String?): Boolean {
    // Examples: ("MP4", "opus") gives false, because an mp4 container accepts only m4a, mp4 or
    // aac. ("mkv", "opus") gives true through the else branch. A null on either side also gives
    // true.
    val v = videoExt?.lowercase()
    val a = audioExt?.lowercase()
    if (v == null || a == null) return true
    return when (v) {
        "mp4", "m4v", "mov" -> a == "m4a" || a == "mp4" || a == "aac"
        "webm" -> a == "webm" || a == "opus" || a == "ogg"
        else -> true
    }
}

// Loads the url in the active tab; the home page is switched to without loading anything.
private fun goTo(
    pool: TabPool,
    state: BrowserState,
    jsOn: Boolean,
    desktopUa: Boolean,
    url: String
) {
    // With no active tab nothing happens.
    val tab = state.getActive() ?: return
    if (url == TabModel.ABOUT_HOME) {
        // Only the tab's URL in the state changes, which shows the speed dial. The WebView is not
        // touched.
        state.onUrlChanged(tab.id, TabModel.ABOUT_HOME)
    } else {
        // The pool is told about the user navigation before the load starts.
        pool.noteUserNavigation(tab.id)
        pool.viewFor(tab.id, tab.isIncognito, jsOn, desktopUa).loadUrl(url, PrivacyToggles.headers())
    }
}

private fun sharePage(ctx: Context, url: String, title: String) {
    // URLs with this internal scheme are not shared and produce no chooser.
    if (url.startsWith("fame://")) return // internal pages are not shared
    val send = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, url)
        putExtra(Intent.EXTRA_SUBJECT, title)
    }
    // FLAG_ACTIVITY_NEW_TASK allows the chooser to start from a context that may not be an
    // Activity.
    ctx.startActivity(Intent.createChooser(send, "Share page")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * "Recently closed" list. Tapping an entry reopens its URL and dismisses the sheet.
 */
@Composable
private fun RecentlyClosedSheet(state: BrowserState, onDismiss: () -> Unit) {
    val items by state.recentlyClosed.collectAsState()
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text("Recently closed", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            if (items.isEmpty()) {
                Text("No recently closed tabs.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // Each entry shows its title on one line, falling back to the URL when the title
                // is blank, with the URL on a second line.
                items.forEach { rc ->
                    Column(
                        Modifier.fillMaxWidth()
                            .clickable {
                                // Reopens the entry by URL and then closes the sheet.
                                state.reopenClosed(rc.url)
                                onDismiss()
                            }
                            .padding(vertical = 8.dp),
                    ) {
                        Text(
                            rc.title.ifBlank { rc.url },
                            style = MaterialTheme.typography.bodyLarge,
                            maxLines = 1,
                        )
                        Text(
                            rc.url,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The when block in BrowserScreen handles every value of this enum, one sheet per value.
 */
private enum class OverlaySheet {
    None, TabSwitcher, History, Bookmarks, Sniffer, Find, Reader, SiteInfo,
    ClearData, QrShare, RecentlyClosed, ViewSource, VideoControls,
}

/**
 * A dispose result that releases all pooled WebViews, the same step that BrowserScreen's onDispose
 * performs.
 */
private class PoolDisposer(private val pool: TabPool) : DisposableEffectResult {
    override fun dispose() {
        pool.releaseAll()
    }
}

/**
 * A dispose result that clears find highlights on a WebView, and any exception from clearMatches
 * is swallowed.
 */
private class WebViewMatchesClearer(private val view: WebView) : DisposableEffectResult {
    override fun dispose() {
        runCatching { view.clearMatches() }
    }
}

private suspend fun toggleBookmark(
    ctx: Context,
    active: TabModel,
    bookmarked: Boolean,
): Boolean {
    // If the page is currently bookmarked, its entry is removed by URL. Otherwise an entry with
    // the tab's URL and title is upserted.
    val dao = AppDatabase.get(ctx).bookmarks()
    if (bookmarked) dao.removeByUrl(active.url)
    else dao.upsert(BookmarkEntry(url = active.url, title = active.title))
    // The new flag is returned only after the database call returns; if it throws, the caller's
    // flag stays unchanged.
    return !bookmarked
}

private suspend fun saveToReadingList(
    ctx: Context,
    active: TabModel,
) {
    // Adds the tab's URL and title to the reading list.
    addToReadingList(ctx, active.url, active.title)
}

/**
 * Saves the offered origin, username and password in the vault.
 */
private suspend fun savePasswordOffer(vault: PasswordVault, e: BrowserState.PasswordEvent.OfferSave) =
    vault.save(e.origin, e.username, e.password)

/**
 * Stores the opposite of the desktop-mode value currently held in the state.
 */
private suspend fun toggleDesktopUa(
    prefs: BrowserPrefs,
    desktopUa: State<Boolean>,
) = prefs.setDesktopUa(!desktopUa.value)
