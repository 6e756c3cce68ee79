/*
 * Keeps one row and the shared sheet state.
 */
package com.telsalio.idm.android.ui.screens

import androidx.compose.runtime.MutableState
import com.telsalio.idm.android.storage.DownloadItem

/** Opens the sheet for this row. */
internal class ItemMenuAction(
    private val item: DownloadItem,
    private val sheetItem: MutableState<DownloadItem?>,
) : Function0<Unit> {
    override fun invoke() {
        // Replaces any row already set, so the last tap wins.
        sheetItem.value = item
    }
}
