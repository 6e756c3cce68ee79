package com.telsalio.idm.android.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telsalio.idm.android.browser.BrowserState
import com.telsalio.idm.android.browser.PageActions
import com.telsalio.idm.android.browser.TabModel
import com.telsalio.idm.android.browser.TabPool

/** View page source — the page's HTML in a bottom sheet. */
@Composable
private fun ViewSourceSheet(
    model: TabModel,
    pool: TabPool,
    jsOn: Boolean,
    desktopUa: Boolean,
    onDismiss: () -> Unit
) {
    // Keyed on the tab id so switching tabs resets the text to null and shows the loading
    // placeholder again.
    var src by remember(model.id) { androidx.compose.runtime.mutableStateOf<String?>(null) }
    // Restarts when the tab changes; the callback may arrive after dismissal and then only writes
    // to a discarded state.
    LaunchedEffect(model.id) {
        val w = pool.viewFor(model.id, model.isIncognito, jsOn, desktopUa)
        PageActions.viewSource(w) { s -> src = s }
    }
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp).height(560.dp)) {
            Text("Page source", style = androidx.compose.material3.MaterialTheme.typography.titleLarge)
            androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
            // weight(1f) gives the scrolling box whatever the fixed 560dp column leaves after the
            // title and spacer.
            Box(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
                Text(
                    src ?: "Loading…",
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                    style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

private fun sameHost(a: String, b: String): Boolean {
    return try {
        val ha = java.net.URI(a).host
        val hb = java.net.URI(b).host
        // A null host, as for a relative or opaque URI, counts as different, and so does any parse
        // failure caught below.
        ha?.equals(hb, ignoreCase = true) ?: false
    } catch (_: Throwable) { false }
}

/** Whether the audio format fits the video's container; unknown or unlisted combinations count as compatible. */
private fun containerCompatible(videoExt: String?, audioExt: String?): Boolean {
    val v = videoExt?.lowercase()
    val a = audioExt?.lowercase()
    // A missing extension on either side is treated as compatible rather than blocking the
    // pairing.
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
    val tab = state.active ?: return
    // The home page is an internal address, so it only updates the tab's url state instead of
    // going to a WebView.
    if (url == "fame://home") {
        state.onUrlChanged(tab.id, "fame://home")
    } else {
        // Recorded before loadUrl so the pool sees this load as user-initiated.
        pool.noteUserNavigation(tab.id)
        pool.viewFor(tab.id, tab.isIncognito, jsOn, desktopUa).loadUrl(url)
    }
}

private fun sharePage(ctx: android.content.Context, url: String, title: String) {
    if (url.startsWith("fame://")) return // internal pages are not shared
    val send = android.content.Intent(android.content.Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(android.content.Intent.EXTRA_TEXT, url)
        putExtra(android.content.Intent.EXTRA_SUBJECT, title)
    }
    // NEW_TASK lets this start from a non-activity context.
    ctx.startActivity(android.content.Intent.createChooser(send, "Share page")
        .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
}
