/*
 * Renders one download row of a lazy list by index. It reads the item's selection, speed and phase
 * from shared state, and builds long-press, click and menu actions that write back to the shared
 * selection, select-mode and sheet-item states.
 */
package com.telsalio.idm.android.ui.screens

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.telsalio.idm.android.storage.DownloadItem

class DownloadsItemContent(
    private val items: List<DownloadItem>,
    private val selected: MutableState<Set<Long>>,
    private val ctx: Context,
    private val speeds: State<Map<Long, Long>>,
    private val phases: State<Map<Long, String>>,
    private val selectMode: MutableState<Boolean>,
    private val sheetItem: MutableState<DownloadItem?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        val isSelected = item.id in selected.value
        // A download with no speed entry is shown as 0 bytes per second.
        val speed = speeds.value[item.id] ?: 0L
        // Null when the download has no phase entry.
        val phase = phases.value[item.id]
        val inSelectMode = selectMode.value
        DenseRow(
            item = item,
            speedBps = speed,
            phase = phase,
            selectMode = inSelectMode,
            selected = isSelected,
            onLongPress = remember(item) { ItemClickAction(selected, item, selectMode, sheetItem) },
            onClick = remember(isSelected, item, ctx) {
                // Keyed on isSelected because this action receives the selection flag when it is
                // built. The other two actions are keyed only on the item.
                DownloadsItemClick(selected, item, ctx, selectMode, isSelected, sheetItem)
            },
            onMenu = remember(item) { ItemMenuAction(item, sheetItem) },
        )
        // A divider follows every row, including the last one.
        HorizontalDivider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
    }
}
