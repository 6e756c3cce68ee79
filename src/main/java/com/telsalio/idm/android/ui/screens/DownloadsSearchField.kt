/*
 * Binds SearchField to the shared search text, so each keystroke is written straight into the
 * state the field reads back.
 */
package com.telsalio.idm.android.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DownloadsSearchField(
    private val search: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        SearchField(
            value = search.value,
            onValueChange = { search.value = it },
        )
    }
}
