/*
 * Saves a per-file connection count taken from a Float input, then sends it to
 * DownloadService.applyLimits with the current concurrent-download limit.
 */
package com.telsalio.idm.android.ui.screens

import android.content.Context
import androidx.compose.runtime.State
import com.telsalio.idm.android.download.DownloadService
import com.telsalio.idm.android.settings.SettingsStore

internal suspend fun setConnectionsPerFileAndApply(store: SettingsStore, value: Float, ctx: Context, maxConcurrent: State<Int>) {
    // The Float is truncated toward zero, so 3.9 stores 3, and applyLimits gets the same truncated
    // number.
    store.setConnectionsPerFile(value.toInt())
    DownloadService.applyLimits(ctx, maxConcurrent.value, value.toInt())
}
