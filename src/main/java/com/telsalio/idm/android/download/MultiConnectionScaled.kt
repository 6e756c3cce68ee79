/*
 * Runs the same parallel fan-out as multiConnection, but each part runs downloadSegmentScaled.
 * Each part also gets the segment progress tracker, the retry counter, the resting phase, the
 * destination file and the base, scale and combinedTotal values. Every part shares the same atomic
 * counters. awaitAll returns one Unit per part and fails if any part fails.
 */
package com.telsalio.idm.android.download

import com.telsalio.idm.android.storage.DownloadItem
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * Scaled sibling of [multiConnection]: runs [n] parts of [partSize] in parallel,
 * each reporting through [progress], and waits for all of them to finish.
 */
internal suspend fun CoroutineScope.multiConnectionSegments(
    n: Int,
    partSize: Long,
    total: Long,
    progress: SegmentProgress,
    item: DownloadItem,
    engine: DownloadEngine,
    activeRetries: AtomicInteger,
    restingPhase: String?,
    dst: File,
    downloadedTotal: AtomicLong,
    lastTickRef: AtomicLong,
    lastBytesRef: AtomicLong,
    base: Long,
    scale: Double,
    combinedTotal: Long,
): List<Unit> {
    val parts = (0 until n).map { i ->
        async {
            downloadSegmentScaled(
                i, partSize, total, progress, item, engine,
                activeRetries, restingPhase, dst,
                downloadedTotal, lastTickRef, lastBytesRef,
                base, scale, combinedTotal,
            )
        }
    }
    return parts.awaitAll()
}
