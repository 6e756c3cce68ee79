package com.telsalio.idm.android.ui.screens

import androidx.compose.runtime.MutableState
import com.telsalio.idm.android.storage.DownloadItem

/**
 * Outside select mode, enters it with this row selected. In select mode,
 * opens the sheet for this row.
 */
internal class ItemClickAction(
    private val selected: MutableState<Set<Long>>,
    private val item: DownloadItem,
    private val selectMode: MutableState<Boolean>,
    private val sheetItem: MutableState<DownloadItem?>,
) : Function0<Unit> {
    /**
     * The first tap only switches modes; the sheet opens on a later tap.
     */
    override fun invoke() {
        if (!selectMode.value) {
            selectMode.value = true
            // Replaces any earlier selection, so entering select mode always starts with exactly
            // this one row.
            selected.value = setOf(item.id)
        } else sheetItem.value = item
    }
}
