/*
 * Renders one quality picker list entry: it looks up the format at the given index, shows its row
 * with a click handler that passes that format to onPick, then draws a thin divider.
 */
package com.telsalio.idm.android.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.telsalio.idm.android.extractor.Extractor

/** Per-item content for the quality picker list: a format row followed by a thin divider. */
internal class QualityPickerFormatItem(
    private val items: List<Extractor.Format>,
    private val onPick: (Extractor.Format) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val f = items[index]
        // Keying remember on onPick and f keeps the same click lambda across recompositions,
        // building a new one only when either changes.
        FormatRow(f, onClick = remember(onPick, f) { { onPick(f) } })
        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
    }
}
