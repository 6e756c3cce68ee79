/*
 * Saves the maximum number of concurrent downloads from a Float input, then sends it to
 * DownloadService.applyLimits with the current per-file connection count.
 */
package com.telsalio.idm.android.ui.screens

import android.content.Context
import androidx.compose.runtime.State
import com.telsalio.idm.android.download.DownloadService
import com.telsalio.idm.android.settings.SettingsStore

internal suspend fun setMaxConcurrentAndApplyLimits(store: SettingsStore, value: Float, ctx: Context, connectionsPerFile: State<Int>) {
    // Truncation toward zero turns 2.8 into 2, and that same value goes to applyLimits as its
    // first argument.
    store.setMaxConcurrent(value.toInt())
    DownloadService.applyLimits(ctx, value.toInt(), connectionsPerFile.value)
}
