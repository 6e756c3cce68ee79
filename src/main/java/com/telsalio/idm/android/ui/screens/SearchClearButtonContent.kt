/*
 * Draws a close-icon button bound to the shared search state. Tapping it sets that state to an
 * empty string.
 */
package com.telsalio.idm.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Trailing button of the search field that empties the query.
internal class SearchClearButtonContent(
    private val search: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Only the query text changes; whether the search bar is open is left as is.
        IconButton(onClick = { search.value = "" }) {
            Icon(imageVector = Icons.Outlined.Close, contentDescription = "Clear")
        }
    }
}
