/*
 * Draws four icon buttons inside a row scope. The toggle flips the shared searchOpen state, and
 * its icon follows that state. Copy and share both join the filtered lines and pass the text on.
 * The delete button calls LogRing.clear(). The filtered value is read when a button is clicked,
 * not when the row is composed.
 */
package com.telsalio.idm.android.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telsalio.idm.android.logs.LogRing

// Action buttons of the logs top bar: search toggle, copy, share and clear.
internal class LogsTopBarActions(
    private val ctx: Context,
    private val filtered: State<List<String>>,
    private val searchOpen: MutableState<Boolean>,
    private val search: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // The flag is flipped first and the new value is then tested, so the query is wiped only
        // when closing and left alone when opening.
        IconButton(onClick = {
            searchOpen.value = !searchOpen.value
            // Closing the search bar also clears the query.
            if (!searchOpen.value) search.value = ""
        }) { SearchToggleIcon(searchOpen).invoke() }
        // For example, lines ["a", "b"] become "a\nb" with no trailing newline, and an empty list
        // gives an empty string.
        IconButton(onClick = {
            val text = filtered.value.joinToString(separator = "\n")
            copyAllToClipboard(ctx, text)
        }) {
            Icon(imageVector = Icons.Outlined.ContentCopy, contentDescription = "Copy all to clipboard")
        }
        IconButton(onClick = {
            val text = filtered.value.joinToString(separator = "\n")
            shareLogs(ctx, text)
        }) {
            Icon(imageVector = Icons.Outlined.Share, contentDescription = "Share logs")
        }
        // Only LogRing is cleared here; the search and searchOpen states stay as they are.
        IconButton(onClick = { LogRing.clear() }) {
            Icon(imageVector = Icons.Outlined.Delete, contentDescription = "Clear logs")
        }
    }
}
