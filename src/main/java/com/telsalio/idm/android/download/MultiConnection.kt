package com.telsalio.idm.android.download

import com.telsalio.idm.android.storage.DownloadItem
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Downloads [n] byte ranges of [partSize] into [sink] in parallel, one async
 * coroutine per part, and waits for all of them to finish.
 */
internal suspend fun CoroutineScope.multiConnection(
    n: Int,
    partSize: Long,
    total: Long,
    item: DownloadItem,
    engine: DownloadEngine,
    sink: DownloadEngine.Sink,
    downloadedTotal: AtomicLong,
    lastTickRef: AtomicLong,
    lastBytesAtTickRef: AtomicLong,
): List<Unit> {
    val parts = (0 until n).map { i ->
        async {
            // Each part shares downloadedTotal and the tick refs with its siblings, so those
            // counters are updated concurrently and must stay atomic.
            multiConnectionPart(
                i, partSize, total, item, engine, sink,
                downloadedTotal, lastTickRef, lastBytesAtTickRef,
            )
        }
    }
    // awaitAll fails as soon as any part throws and cancels the others, so one broken range aborts
    // the whole download.
    return parts.awaitAll()
}
