/*
 * Handles a tap on a download row as a plain function: in select mode it toggles the row's id in
 * the shared selection set, otherwise it opens a finished download's file or hands the item to the
 * detail sheet.
 */
package com.telsalio.idm.android.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.telsalio.idm.android.storage.DownloadItem
import com.telsalio.idm.android.storage.DownloadState
import com.telsalio.idm.android.util.FileOpener

/** Tap row: in select mode toggle, else open the file / show detail sheet. */
internal class DownloadsItemClick(
    private val selected: MutableState<Set<Long>>,
    private val item: DownloadItem,
    private val ctx: Context,
    private val selectMode: MutableState<Boolean>,
    private val isSelected: Boolean,
    private val sheetItem: MutableState<DownloadItem?>,
) : Function0<Unit> {
    override fun invoke() {
        if (selectMode.value) {
            // isSelected is fixed when this handler is built, so the toggle direction follows the
            // row's state at that point, not a fresh look at the set.
            selected.value = if (isSelected) selected.value - item.id else selected.value + item.id
            // Exit select mode if all toggled off
            if (selected.value.isEmpty()) selectMode.value = false
        } else if (item.state == DownloadState.Done && item.destinationPath != null) {
            FileOpener.open(ctx, item.destinationPath)
        } else {
            sheetItem.value = item
        }
    }
}
