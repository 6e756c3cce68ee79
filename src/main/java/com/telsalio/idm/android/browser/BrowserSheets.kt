/*
 * Provides the browser's bottom sheets: link actions, saving and choosing stored logins, page and
 * permission info, clearing browsing data, and control of a page's video. Each sheet stays while
 * its caller composes it and reports closing through onDismiss or onClose, which most actions call
 * right after their work; the caller decides when the sheet goes away. SheetAction is the shared
 * tappable row and shareText the shared chooser. Data comes from AppDatabase, PasswordVault and
 * WebView's app-wide cookie, cache and storage stores, and the video sheet acts by injecting
 * JavaScript into the WebView it is given.
 */
package com.telsalio.idm.android.browser

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telsalio.idm.android.download.DownloadService
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.SavedPassword
import kotlinx.coroutines.launch

/** A tappable line of a sheet. */
@Composable
private fun SheetAction(label: String, onClick: () -> Unit) {
    // The clickable comes before the padding, so the vertical padding counts as part of the touch
    // area.
    Text(label, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp))
}

private fun shareText(ctx: Context, text: String) {
    val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
    // NEW_TASK lets the chooser start from a Context that is not an Activity.
    ctx.startActivity(Intent.createChooser(send, "Share link").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** For a long-pressed link or image: open it in a new (incognito) tab, copy, download or share it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LinkContextSheet(link: BrowserState.LinkContextMenu, onOpen: (url: String, incognito: Boolean) -> Unit, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // A link URL wins over an image URL. With neither, the function returns before the sheet is
    // composed, so nothing appears.
    val url = link.linkUrl ?: link.imageUrl ?: return
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            // The header shows the anchor text unless it is blank, and the URL otherwise.
            Text(link.anchorText?.takeIf { it.isNotBlank() } ?: url, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            SheetAction("Open in new tab") { onOpen(url, false); onDismiss() }
            SheetAction("Open in incognito tab") { onOpen(url, true); onDismiss() }
            SheetAction("Copy link") {
                ctx.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(ClipData.newPlainText("link", url))
                onDismiss()
            }
            SheetAction("Download link") { DownloadService.enqueue(ctx, url); onDismiss() }
            SheetAction("Share link") { shareText(ctx, url); onDismiss() }
        }
    }
}

/** Offers to save the login that the page submitted. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SavePasswordSheet(origin: String, username: String, password: String, onSave: () -> Unit, onDismiss: () -> Unit) {
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text("Save password?", style = MaterialTheme.typography.titleLarge)
            Text(origin)
            // The dots are capped at twelve: a 5-character password shows 5 dots and a
            // 20-character one shows 12.
            Text("$username · ${"•".repeat(password.length.coerceAtMost(12))}", style = MaterialTheme.typography.bodySmall)
            Row {
                Button(onClick = onSave) { Text("Save") }
                TextButton(onClick = onDismiss) { Text("Not now") }
            }
        }
    }
}

/** The saved logins of [origin]; a pick hands the record and its password on. With none saved it closes. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AutofillPickerSheet(origin: String, onPick: (SavedPassword, String) -> Unit, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Null means the lookup has not finished. Keying on origin discards the previous site's logins
    // when the origin changes.
    var logins by remember(origin) { mutableStateOf<List<Pair<SavedPassword, String?>>?>(null) }
    LaunchedEffect(origin) {
        // Logins whose password came back null are dropped, so every remaining pair carries a
        // password.
        val found = PasswordVault(ctx.applicationContext).lookup(origin).filter { it.second != null }
        // With nothing usable, the sheet asks to close without ever being shown.
        if (found.isEmpty()) onDismiss() else logins = found
    }
    // Nothing is composed while the lookup is still running.
    val list = logins ?: return
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text("Sign in to $origin", style = MaterialTheme.typography.titleLarge)
            // The !! holds because of the filter in the lookup above.
            for ((record, password) in list) SheetAction(record.username) { onPick(record, password!!) }
        }
    }
}

/**
 * The page's address and title, its connection and incognito state, reload, reader, share, clearing
 * this site's cookies, and the site's stored permission answers with a way to revoke each.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SiteInfoSheet(
    url: String,
    title: String,
    incognito: Boolean,
    onReload: () -> Unit,
    onReader: () -> Unit,
    onShare: () -> Unit,
    onClearCookies: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val uri = remember(url) { Uri.parse(url) }
    val host = uri.host.orEmpty()
    val origin = "${uri.scheme}://${uri.authority}"
    val grantsDao = remember { AppDatabase.get(ctx).permissionGrants() }
    val grants by grantsDao.observeAll().collectAsState(initial = emptyList())
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
            Text(title.ifBlank { host }, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(url, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Only the https scheme counts as secure; http, file, data and every other scheme show
            // as not secure.
            Text(if (uri.scheme == "https") "Connection is secure" else "Connection is not secure")
            if (incognito) Text("Incognito tab")
            SheetAction("Reload") { onReload(); onDismiss() }
            // Unlike Reload and Share, this action does not call onDismiss.
            SheetAction("Reader mode") { onReader() }
            SheetAction("Share") { onShare(); onDismiss() }
            // URLs without a host, such as about:blank, get no cookie action.
            if (host.isNotEmpty()) SheetAction("Clear cookies of $host") { onClearCookies(host); onDismiss() }
            for (g in grants.filter { it.origin.removeSuffix("/") == origin }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${g.resource}: ${if (g.granted) "allowed" else "denied"}", Modifier.weight(1f))
                    // Deletes by the grant's stored origin, slash included, not by the normalized
                    // one used for matching.
                    TextButton(onClick = { scope.launch { grantsDao.deleteSpecific(g.origin, g.resource) } }) { Text("Revoke") }
                }
            }
        }
    }
}

/** Clears the chosen kinds of browsing data: history, cookies, cache and site storage. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClearDataSheet(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val kinds = listOf("History", "Cookies", "Cache", "Site storage")
    // Every kind starts selected; the set resets each time the sheet enters composition.
    var chosen by remember { mutableStateOf(kinds.toSet()) }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text("Clear browsing data", style = MaterialTheme.typography.titleLarge)
            for (k in kinds) {
                // The whole row toggles membership. The checkbox has no handler of its own, so it
                // only mirrors the set.
                Row(Modifier.fillMaxWidth().clickable { chosen = if (k in chosen) chosen - k else chosen + k }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = k in chosen, onCheckedChange = null)
                    Text(k, Modifier.padding(8.dp))
                }
            }
            // Cookies, cache and site storage are cleared synchronously inside the click. For the
            // cache, a throwaway WebView is created only to call clearCache, which empties the
            // cache shared by all of the app's WebViews, and is then destroyed. Only the history
            // table is cleared in a coroutine. The sheet closes after that coroutine reaches
            // onDismiss, whether or not History was chosen.
            Button(onClick = {
                if ("Cookies" in chosen) CookieManager.getInstance().run { removeAllCookies(null); flush() }
                if ("Cache" in chosen) WebView(ctx).run { clearCache(true); destroy() }
                if ("Site storage" in chosen) WebStorage.getInstance().deleteAllData()
                scope.launch {
                    if ("History" in chosen) AppDatabase.get(ctx).history().clear()
                    onDismiss()
                }
            }) { Text("Clear data") }
        }
    }
}

/** Playback speed, loop, picture-in-picture and fullscreen for the page's video. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VideoControlsSheet(webView: WebView, onClose: () -> Unit) {
    // Both values reflect only what this sheet last set, starting at 1.0x and off each time it
    // opens; they are never read back from the video.
    var speed by remember { mutableStateOf(1.0) }
    var loop by remember { mutableStateOf(false) }
    // Wraps the snippet in a function that binds v to the page's first video element and does
    // nothing when there is none. The script's result is ignored.
    fun run(js: String) = webView.evaluateJavascript("(function(){var v=document.querySelector('video');if(!v)return;$js})();", null)
    ModalBottomSheet(onDismissRequest = onClose) {
        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            Text("Video controls", style = MaterialTheme.typography.titleLarge)
            Row {
                for (s in listOf(0.5, 1.0, 1.25, 1.5, 2.0)) {
                    // Exact Double comparison works because speed is only ever set from this same
                    // list.
                    FilterChip(selected = speed == s, onClick = { speed = s; run("v.playbackRate=$s;") }, label = { Text("${s}x") }, modifier = Modifier.padding(2.dp))
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Loop", Modifier.weight(1f))
                // The Boolean is interpolated as text, giving v.loop=true; or v.loop=false;.
                Switch(checked = loop, onCheckedChange = { loop = it; run("v.loop=$it;") })
            }
            // Checks that the element offers requestPictureInPicture before calling it.
            SheetAction("Picture-in-picture") { run("v.requestPictureInPicture&&v.requestPictureInPicture();") }
            // Falls back to the webkit-prefixed method, then closes the sheet.
            SheetAction("Fullscreen") { run("(v.requestFullscreen||v.webkitRequestFullscreen).call(v);"); onClose() }
        }
    }
}
