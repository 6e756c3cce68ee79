package com.telsalio.idm.android.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telsalio.idm.android.browser.BrowserState

/**
 * "Recently closed" list. Tapping an entry reopens its URL and dismisses the sheet.
 */
@Composable
private fun RecentlyClosedSheet(state: BrowserState, onDismiss: () -> Unit) {
    // Collected as state, so the list recomposes whenever recentlyClosed emits, including while
    // the sheet is open.
    val items by state.recentlyClosed.collectAsState()
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text("Recently closed", style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            if (items.isEmpty()) {
                Text("No recently closed tabs.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // Items are shown in the order the flow holds them; an entry with a repeated URL
                // shows as a separate row.
                items.forEach { rc ->
                    Column(
                        Modifier.fillMaxWidth()
                            .clickable {
                                // Reopen before dismissing so the tap is acted on even though the
                                // sheet leaves composition right after; onDismiss only hides the
                                // sheet.
                                state.reopenClosed(rc.url)
                                onDismiss()
                            }
                            .padding(vertical = 8.dp),
                    ) {
                        // Fall back to the URL when the title is blank, so an entry never shows an
                        // empty first line.
                        Text(
                            rc.title.ifBlank { rc.url },
                            style = MaterialTheme.typography.bodyLarge,
                            maxLines = 1,
                        )
                        // Single line keeps each row a fixed two-line height.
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
