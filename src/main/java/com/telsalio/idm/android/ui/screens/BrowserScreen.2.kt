package com.telsalio.idm.android.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telsalio.idm.android.browser.BrowserState
import com.telsalio.idm.android.browser.TabModel
import com.telsalio.idm.android.browser.TabPool

/**
 * Bottom sheet for searching text in the tab's WebView. Match results are
 * reported through [onUpdate] as a 1-based current index and a total.
 */
@Composable
private fun FindOnPageBar(
    pool: TabPool,
    model: TabModel,
    desktop: Boolean,
    reuse: Boolean,
    find: BrowserState.Finding?,
    onUpdate: (current: Int, total: Int) -> Unit,
    onSetQuery: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The same pooled view the tab displays is fetched, so searches and highlights act on the
    // visible page rather than a fresh instance.
    val webView = pool.viewFor(model.id, model.isIncognito, desktop, reuse)
    // Keyed on Unit, the listener is installed once per appearance of the sheet and keeps the
    // onUpdate captured at that time.
    LaunchedEffect(Unit) {
        // WebView's find listener reports a 0-based active match, so it is shifted to 1-based
        // here; intermediate callbacks with done false are ignored so the count only updates once
        // a search pass finishes.
        webView.setFindListener { current, total, done -> if (done) onUpdate(current + 1, total) }
    }
    // Highlights stay on the shared pooled WebView after the sheet closes unless cleared when this
    // composable leaves composition.
    DisposableEffect(Unit) { onDispose { webView.clearMatches() } }

    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text("Find on page", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = find?.query ?: "",
                onValueChange = { query ->
                    onSetQuery(query)
                    if (query.isBlank()) webView.clearMatches() else webView.findAllAsync(query)
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { browserScreenFindLabel() },
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            // The counter is hidden until a search state exists, rather than showing a placeholder
            // total.
            if (find != null) Text(
                "${find.current} / ${find.total}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // findNext(false) steps backward through matches, and true steps forward; both
                // reuse the last findAllAsync query.
                TextButton(onClick = { webView.findNext(false) }) { browserScreenFindPrevious() }
                TextButton(onClick = { webView.findNext(true) }) { browserScreenFindNext() }
                Spacer(Modifier.weight(1f))
                TextButton(onClick = onDismiss) { browserScreenFindClose() }
            }
        }
    }
}
