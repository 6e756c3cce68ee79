package com.telsalio.idm.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Icon of the search toggle: close while the search bar is open, search otherwise.
internal class SearchToggleIcon(
    private val searchOpen: MutableState<Boolean>,
) {
    /**
     * Reads searchOpen.value during composition, so toggling the state recomposes this icon with
     * the other glyph.
     */
    @Composable
    operator fun invoke() {
        // No content description because the enclosing button carries the action; the icon itself
        // is decorative.
        Icon(
            imageVector = if (searchOpen.value) Icons.Outlined.Close else Icons.Outlined.Search,
            contentDescription = null,
        )
    }
}
