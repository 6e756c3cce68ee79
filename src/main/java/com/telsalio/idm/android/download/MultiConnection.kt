/*
 * Fetches a download of total bytes as n fixed-size byte ranges at once, each part writing at its
 * own offset into a shared random-access sink. multiConnection starts one async per part and
 * awaits them all, so a failing part fails the whole call. Every part updates three shared
 * atomics: the running byte total, the time of the last report, and the byte total at that report.
 */
package com.telsalio.idm.android.download

import com.telsalio.idm.android.storage.DownloadItem
import com.telsalio.idm.android.storage.DownloadState
import java.io.IOException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import okhttp3.Request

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
            multiConnectionPart(
                i, partSize, total, item, engine, sink,
                downloadedTotal, lastTickRef, lastBytesAtTickRef,
            )
        }
    }
    return parts.awaitAll()
}

/**
 * Downloads part [i] (bytes `i * partSize` up to the part's end) of [item] into [sink] over its
 * own connection, adding to the shared counters and reporting speed and progress every 500 ms.
 */
internal suspend fun multiConnectionPart(
    i: Int,
    partSize: Long,
    total: Long,
    item: DownloadItem,
    engine: DownloadEngine,
    sink: DownloadEngine.Sink,
    downloadedTotal: AtomicLong,
    lastTickRef: AtomicLong,
    lastBytesAtTickRef: AtomicLong,
) {
    val start = i * partSize
    // Example: with total 1000 and partSize 400, part 2 gets start 800 and end 999. A part whose
    // start is at or past total gets end below start and returns at once.
    val end = minOf(start + partSize, total) - 1
    if (start > end) return
    val req = Request.Builder().url(item.url).header("Range", "bytes=$start-$end")
        .attachExtractorHeaders(engine.headersFor(item.id)).build()
    engine.client.newCall(req).execute().use { resp ->
        if (resp.code != 206 && resp.code != 200) throw IOException("range HTTP ${resp.code}")
        val input = resp.body?.byteStream() ?: throw IOException("empty range body")
        sink.openRw().use { raf ->
            raf.seek(start)
            val buf = ByteArray(64 * 1024)
            var pos = start
            while (pos <= end) {
                // The read is capped at the bytes left in this range, so a part never writes into
                // the next part's range.
                val n = input.read(buf, 0, minOf(buf.size.toLong(), end - pos + 1).toInt())
                if (n <= 0) break
                engine.bandwidthBucket.consume(n.toLong())
                raf.write(buf, 0, n)
                pos += n
                val t = downloadedTotal.addAndGet(n.toLong())
                val now = System.currentTimeMillis()
                val prev = lastTickRef.get()
                // Several parts may see 500 ms pass at once. Only the one whose compare-and-set
                // wins reports.
                if (now - prev > 500 && lastTickRef.compareAndSet(prev, now)) {
                    // Bytes since the last report, scaled to one second: 300000 bytes over 600 ms
                    // gives 500000.
                    val bps = (t - lastBytesAtTickRef.getAndSet(t)) * 1000 / (now - prev)
                    engine.publishSpeed(item.id, bps)
                    engine.dao.updateProgress(item.id, t, total)
                    engine.emit(item, DownloadState.Running, t, total, bps)
                }
            }
            // The stream ended before the range was filled. Throwing fails the part rather than
            // leaving a gap in the file.
            if (pos <= end) throw IOException("short range read at $pos of $end")
        }
    }
}
