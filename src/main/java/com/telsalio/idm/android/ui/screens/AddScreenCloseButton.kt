package com.telsalio.idm.android.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Returns the button as a composable lambda so a caller can pass it straight into a slot
 * parameter.
 */
private fun AddScreenCloseButton(onClose: () -> Unit): @Composable () -> Unit = {
    IconButton(onClick = onClose) {
        Icon(Icons.Filled.Close, contentDescription = "Close")
    }
}
