package com.telsalio.idm.android.browser

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class HistoryClearButton(private val confirmClear: MutableState<Boolean>) {
    @Composable
    operator fun invoke(
        rowScope: RowScope,
    ) {
        // Only raises the confirmation flag; clearing itself is left to whoever reads
        // confirmClear.
        IconButton(onClick = { confirmClear.setValue(true) }) {
            Icon(Icons.Filled.Delete, contentDescription = null)
        }
    }
}
