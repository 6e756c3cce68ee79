/*
 * Draws the browser's chrome and its lists: the toolbar for the active TabModel, the home page's
 * shortcut grid, the tab switcher, the media sheet and the row shared by history and bookmarks.
 * These composables hold no browser state of their own, apart from the overflow menu's open flag
 * and the remembered thumbnails. They read the values passed in and report taps through callbacks.
 * The toolbar feeds the address bar from the model's URL, shows load progress, and lists every
 * MenuAction with its label from MenuAction.label. The tab switcher takes thumbnails from the
 * TabPool and fetches them again when a tab's thumbnailVersion changes.
 */
package com.telsalio.idm.android.browser

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** The overflow menu's label of each [MenuAction]; the bookmark entry says whether the page is bookmarked. */
private fun MenuAction.label(bookmarked: Boolean): String = when (this) {
    // The when has no else branch, so adding a MenuAction fails to compile until it gets a label
    // here.
    MenuAction.NewTab -> "New tab"
    MenuAction.NewIncognitoTab -> "New incognito tab"
    // The wording follows the bookmarked flag passed in; the tap is reported as ToggleBookmark in
    // either case.
    MenuAction.ToggleBookmark -> if (bookmarked) "Remove bookmark" else "Bookmark this page"
    MenuAction.OpenBookmarks -> "Bookmarks"
    MenuAction.OpenHistory -> "History"
    MenuAction.FindOnPage -> "Find in page"
    MenuAction.ReaderMode -> "Reader mode"
    MenuAction.ToggleDesktopUa -> "Desktop site"
    MenuAction.SharePage -> "Share"
    MenuAction.QrShare -> "QR code"
    MenuAction.SavePage -> "Save page"
    MenuAction.SaveToReadingList -> "Add to reading list"
    MenuAction.Print -> "Print"
    MenuAction.Translate -> "Translate"
    MenuAction.Listen -> "Listen"
    MenuAction.VideoControls -> "Video controls"
    MenuAction.ViewSource -> "View source"
    MenuAction.RecentlyClosed -> "Recently closed"
    MenuAction.UndoCloseTab -> "Undo close tab"
    MenuAction.AddToHomeScreen -> "Add to home screen"
    MenuAction.InstallPwa -> "Install app"
    MenuAction.ClearBrowsingData -> "Clear browsing data"
    MenuAction.OpenSettings -> "Settings"
}

/**
 * The browser's top bar: the address bar of [model], its load progress, the navigation buttons,
 * the tab and media counts, voice search and the overflow menu of every [MenuAction].
 */
@Composable
fun BrowserToolbar(
    model: TabModel,
    mediaCount: Int,
    bookmarked: Boolean,
    tabCount: Int,
    engine: SearchEngine,
    onUrl: (String) -> Unit,
    onBack: () -> Unit,
    onForward: () -> Unit,
    onReload: () -> Unit,
    onHome: () -> Unit,
    onShare: () -> Unit,
    onTabs: () -> Unit,
    onSniffer: () -> Unit,
    onSiteInfo: () -> Unit,
    onVoice: () -> Unit,
    onMenu: (MenuAction) -> Unit,
) {
    // Set by the address bar's menu button. It is cleared on dismissal, and also before an action
    // is reported.
    var menuOpen by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Box {
            AddressBar(
                displayUrl = model.url,
                isSecure = model.url.startsWith("https://"),
                isInsecure = model.url.startsWith("http://"),
                tabCount = tabCount,
                searchEngine = engine,
                onGo = onUrl,
                onSuggestionsVisible = {},
                onSiteInfo = onSiteInfo,
                onMenu = { menuOpen = true },
            )
            // Placed in the same Box as the address bar, so the menu is anchored to it.
            DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                // entries follow declaration order, so the menu lists every action in the enum's
                // own order.
                for (action in MenuAction.entries) {
                    DropdownMenuItem(text = { Text(action.label(bookmarked)) }, onClick = { menuOpen = false; onMenu(action) })
                }
            }
        }
        // Visible only while loading is partly done: 0 and 100 hide it, and a progress of 45 draws
        // as 0.45 of the width.
        if (model.progress in 1..99) LinearProgressIndicator(progress = { model.progress / 100f }, modifier = Modifier.fillMaxWidth())
        // Scrolls sideways on a narrow screen; the counts come first.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            // Back and Forward are disabled when the model reports no history in that direction.
            IconButton(onClick = onBack, enabled = model.canGoBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            IconButton(onClick = onForward, enabled = model.canGoForward) { Icon(Icons.AutoMirrored.Filled.ArrowForward, "Forward") }
            // Shows the tab count passed in, which need not match the tabs list held elsewhere.
            TextButton(onClick = onTabs) { Text("Tabs $tabCount") }
            // The number of media items found for the page sits next to a download icon, and a tap
            // reports onSniffer.
            TextButton(onClick = onSniffer) { Icon(Icons.Filled.Download, "Media"); Text(" $mediaCount") }
            IconButton(onClick = onReload) { Icon(Icons.Filled.Refresh, "Reload") }
            IconButton(onClick = onHome) { Icon(Icons.Filled.Home, "Home") }
            IconButton(onClick = onShare) { Icon(Icons.Filled.Share, "Share") }
            IconButton(onClick = onVoice) { Icon(Icons.Filled.Mic, "Voice search") }
        }
    }
}

/** The shortcuts of the fame://home page. */
private val SPEED_DIAL = listOf(
    "YouTube" to "https://m.youtube.com",
    "Vimeo" to "https://vimeo.com",
    "Dailymotion" to "https://www.dailymotion.com",
    "SoundCloud" to "https://soundcloud.com",
    "Reddit" to "https://www.reddit.com",
    "Wikipedia" to "https://en.wikipedia.org",
)

/** The home page: a grid of shortcuts; a tap opens its URL through [onUrl]. */
@Composable
fun SpeedDial(modifier: Modifier = Modifier, onUrl: (String) -> Unit) {
    // Uses three fixed columns, so the six shortcuts fill two rows.
    LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = modifier.padding(12.dp)) {
        items(SPEED_DIAL) { (name, url) ->
            TextButton(onClick = { onUrl(url) }, modifier = Modifier.padding(4.dp)) { Text(name, maxLines = 1) }
        }
    }
}

/** The open tabs with their thumbnails: select, close, pin, close others, and new (incognito) tabs. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TabSwitcher(
    tabs: List<TabModel>,
    activeId: Long?,
    pool: TabPool,
    onSelect: (Long) -> Unit,
    onClose: (Long) -> Unit,
    onNewTab: () -> Unit,
    onNewIncognito: () -> Unit,
    onDismiss: () -> Unit,
    onPin: (Long) -> Unit,
    onOpenUrl: (Long) -> Unit,
    onCloseOthers: (Long) -> Unit,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Row(Modifier.padding(horizontal = 16.dp)) {
            TextButton(onClick = onNewTab) { Text("New tab") }
            TextButton(onClick = onNewIncognito) { Text("New incognito tab") }
        }
        LazyColumn {
            // Tab ids are the item keys and must be unique; they keep each row's remembered
            // thumbnail with its tab when tabs close or move.
            items(tabs.size, key = { tabs[it].id }) { i ->
                val tab = tabs[i]
                Row(
                    Modifier.fillMaxWidth().clickable { onSelect(tab.id); onDismiss() }.padding(horizontal = 12.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // thumbnailVersion is read so a new thumbnail recomposes the row.
                    val thumb = remember(tab.id, tab.thumbnailVersion) { pool.thumbnailFor(tab.id) }
                    // A tab without a thumbnail shows no image, and its text column takes the
                    // space.
                    if (thumb != null) Image(thumb.asImageBitmap(), null, Modifier.size(56.dp, 40.dp))
                    Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
                        // These tags come before the URL: an active, incognito, pinned tab reads
                        // "● · Incognito · Pinned · url", while an ordinary tab shows just its
                        // URL.
                        val marks = listOfNotNull("●".takeIf { tab.id == activeId }, "Incognito".takeIf { tab.isIncognito }, "Pinned".takeIf { tab.pinned })
                        // A blank title falls back to the URL.
                        Text(tab.title.ifBlank { tab.url }, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text((marks + tab.url).joinToString(" · "), style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // These three buttons report the tab's id without calling onDismiss, so the
                    // sheet stays open unless the caller closes it.
                    IconButton(onClick = { onPin(tab.id) }) { Icon(Icons.Filled.PushPin, "Pin") }
                    TextButton(onClick = { onCloseOthers(tab.id) }) { Text("Close others") }
                    IconButton(onClick = { onClose(tab.id) }) { Icon(Icons.Filled.Close, "Close tab") }
                }
            }
        }
    }
}

/** The active page's media: a download action per candidate, the extractor's error and the MSE note. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MediaSheet(
    candidates: List<MediaCandidate>,
    title: String,
    onDownload: (MediaCandidate) -> Unit,
    onDismiss: () -> Unit,
    mseDetected: Boolean,
    error: String?,
) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleLarge)
            // A non-blank error is shown above the list in the error colour.
            error?.takeIf { it.isNotBlank() }?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // The MSE note appears only when no candidate was found; when there are candidates it
            // stays hidden even if MSE was detected.
            if (candidates.isEmpty() && mseDetected) {
                Text("This page streams its media through Media Source Extensions; no downloadable file was found.")
            }
            for (c in candidates) {
                Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(c.label, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(c.url, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Downloading does not dismiss the sheet, so several candidates can be picked
                    // one after another.
                    IconButton(onClick = { onDownload(c) }) { Icon(Icons.Filled.Download, "Download ${c.label}") }
                }
            }
            TextButton(onClick = onDismiss) { Text("Close") }
        }
    }
}

/** A row of the history and bookmarks lists: title, URL, a meta line; a tap opens it. */
@Composable
fun EntryRow(title: String, url: String, meta: String, onOpen: () -> Unit, onDelete: () -> Unit) {
    // Tapping the whole row opens the entry, while the delete button at its end reports onDelete
    // instead.
    Row(Modifier.fillMaxWidth().clickable(onClick = onOpen).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(url, style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // An empty meta string leaves out the third line.
            if (meta.isNotEmpty()) Text(meta, style = MaterialTheme.typography.labelSmall)
        }
        IconButton(onClick = onDelete) { Icon(Icons.Filled.Delete, "Delete") }
    }
}
