/*
 * Stores mux progress in the database only; unlike HLS progress, no state is emitted.
 */
package com.telsalio.idm.android.download

import com.telsalio.idm.android.storage.DownloadItem

internal suspend fun DownloadEngine.reportMuxProgress(
    item: DownloadItem,
    scaled: Long,
    combinedTotal: Long,
) {
    dao.updateProgress(item.id, scaled, combinedTotal)
}
