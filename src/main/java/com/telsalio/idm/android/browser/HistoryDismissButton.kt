package com.telsalio.idm.android.browser

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Back arrow that only forwards the click to onDismiss; the icon has no content description, so
 * screen readers get no label.
 */
private class HistoryDismissButton(private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onDismiss) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
    }
}
