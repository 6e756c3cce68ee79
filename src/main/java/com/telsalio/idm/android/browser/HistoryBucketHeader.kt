package com.telsalio.idm.android.browser

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Section label drawn above a group of history rows, spanning the full width.
 */
private class HistoryBucketHeader(private val bucket: String) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        val style = MaterialTheme.typography.labelMedium
        val weight = FontWeight.SemiBold
        val color = MaterialTheme.colorScheme.onSurfaceVariant
        // The extra top padding (14 dp against 6 dp below) separates this group from the one
        // above.
        Text(text = bucket, color = color, fontWeight = weight, style = style, modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, bottom = 6.dp))
    }
}
