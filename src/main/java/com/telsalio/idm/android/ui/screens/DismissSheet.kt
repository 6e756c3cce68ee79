package com.telsalio.idm.android.ui.screens

import androidx.compose.material3.SheetState
import androidx.compose.runtime.MutableState
import com.telsalio.idm.android.storage.DownloadItem

/**
 * Hides the bottom sheet, then clears `sheetItem` even if hiding failed.
 */
internal suspend fun dismissSheet(sheetState: SheetState, sheetItem: MutableState<DownloadItem?>) {
    // A cancelled or failed hide must not leave sheetItem set, or the sheet would stay bound to a
    // stale row.
    runCatching { sheetState.hide() }
    sheetItem.value = null
}
