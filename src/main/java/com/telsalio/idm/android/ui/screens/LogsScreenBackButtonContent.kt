/*
 * Draws a clickable back-arrow icon that passes every click straight to the onBack callback given
 * at construction.
 */
package com.telsalio.idm.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Navigation icon of the logs top bar.
internal class LogsScreenBackButtonContent(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            // The auto-mirrored arrow flips in right-to-left layouts, and the description labels
            // it for screen readers.
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "Back",
            )
        }
    }
}
