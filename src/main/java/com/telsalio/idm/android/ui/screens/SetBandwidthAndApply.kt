/*
 * Saves the bandwidth value to settings first, then passes the same value and context to
 * DownloadService.applyBandwidth.
 */
package com.telsalio.idm.android.ui.screens

import android.content.Context
import com.telsalio.idm.android.download.DownloadService
import com.telsalio.idm.android.settings.SettingsStore

internal suspend fun setBandwidthAndApply(store: SettingsStore, bps: Long, ctx: Context) {
    store.setBandwidthBps(bps)
    DownloadService.applyBandwidth(ctx, bps)
}
