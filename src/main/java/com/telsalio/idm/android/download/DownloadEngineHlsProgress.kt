/*
 * Stores and emits HLS progress, with the expected total estimated from how many segments are
 * done.
 */
package com.telsalio.idm.android.download

import com.telsalio.idm.android.storage.DownloadItem
import com.telsalio.idm.android.storage.DownloadState

internal suspend fun DownloadEngine.reportHlsProgress(
    item: DownloadItem,
    downloadedBytes: Long,
    segmentsDone: Int,
    segmentsTotal: Int,
    bps: Long,
) {
    // Extrapolates by average segment size, e.g. 600 bytes over 3 of 10 segments gives 2000; with
    // no segment done, the total equals the bytes downloaded.
    val total = if (segmentsDone > 0)
        downloadedBytes * segmentsTotal / segmentsDone else downloadedBytes
    dao.updateProgress(item.id, downloadedBytes, total)
    emit(
        item, DownloadState.Running, downloadedBytes,
        total = total,
        bytesPerSec = bps,
    )
}
