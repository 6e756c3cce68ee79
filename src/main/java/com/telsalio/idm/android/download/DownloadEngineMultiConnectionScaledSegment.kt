/*
 * Downloads one byte range of a file split into equal parts, writing it into the shared
 * destination file at its own offset and resuming from what the segment already holds. Each
 * attempt sends a Range request from the current offset, copies the body in 64 KiB chunks, and
 * updates per-segment progress and a shared byte counter. Speed and scaled progress are reported
 * only when more than 500 ms have passed since the shared last tick. Failed attempts retry with
 * backoff, and a shared retry counter lets the last recovering segment restore the resting phase.
 * Cancelling the coroutine cancels the HTTP call.
 */
package com.telsalio.idm.android.download

import com.telsalio.idm.android.logs.LogRing
import com.telsalio.idm.android.storage.DownloadItem
import com.telsalio.idm.android.storage.DownloadState
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import okhttp3.Request

/**
 * Downloads one byte range of a multi-connection download, scaling its progress into
 * a combined total. Handles Range-based resume, retry-with-backoff, bandwidth throttling,
 * and progress reporting back through [SegmentProgress].
 */
internal suspend fun CoroutineScope.downloadSegmentScaled(
    idx: Int, partSize: Long, total: Long,
    progress: SegmentProgress,
    item: DownloadItem,
    engine: DownloadEngine,
    activeRetries: AtomicInteger, restingPhase: String?,
    dst: File,
    downloadedTotal: AtomicLong,
    lastTickRef: AtomicLong,
    lastBytesRef: AtomicLong,
    base: Long,
    scale: Double,
    combinedTotal: Long,
) {
    // Segment idx covers start..end inclusive. For example, partSize 100, total 250 and idx 2 give
    // 200..249. An idx past the file makes start > end and returns.
    val start = idx * partSize
    val end = min(start + partSize, total) - 1
    if (start > end) return
    // A segment whose recorded bytes already reach end is complete and returns at once.
    val alreadyInSegment = progress.written(idx); if (start + alreadyInSegment > end) return
    // written is an absolute file offset, not a count within the segment.
    var written = start + alreadyInSegment
    var attempt = 0
    var countedAsRetrying = false
    while (written <= end) {
        currentCoroutineContext().ensureActive()
        val attemptStart = written
        // Attach the per-item extractor headers.
        val req = Request.Builder().url(item.url).header("Range", "bytes=$written-$end")
            .attachExtractorHeaders(engine.headersFor(item.id)).build()
        val call = engine.client.newCall(req)
        // Cancelling the job cancels a blocking execute or read. The handler is disposed in
        // finally so handlers do not pile up across attempts.
        val cancelHandle = currentCoroutineContext()[Job]?.invokeOnCompletion { call.cancel() }
        try {
            call.execute().use { resp ->
                if (resp.code != 206 && resp.code != 200) throw IOException("range HTTP ${resp.code}")
                val body = resp.body ?: throw IOException("empty range body")
                // A 200 answer ignored the Range and carries the whole file from byte 0: the bytes
                // before this segment's offset are skipped.
                if (resp.code == 200) body.source().skip(written)
                body.byteStream().use { input ->
                    RandomAccessFile(dst, "rw").use { raf ->
                        raf.seek(written)
                        val buf = ByteArray(64 * 1024)
                        while (written <= end) {
                            // Never reads past end, so a body longer than the range cannot overwrite
                            // the next segment.
                            val nNeeded = min(buf.size.toLong(), end - written + 1).toInt()
                            val n = input.read(buf, 0, nNeeded)
                            // A read of 0 or -1 ends this attempt; the check after the stream
                            // decides between resuming and failing.
                            if (n <= 0) break
                            // The first byte after a failure marks this segment as recovered. When
                            // the shared counter reaches zero, no segment is reconnecting and the
                            // resting phase is shown.
                            if (countedAsRetrying) {
                                countedAsRetrying = false
                                if (activeRetries.decrementAndGet() == 0) engine.publishPhase(item.id, restingPhase)
                            }
                            // Taking tokens before each write throttles all segments through one
                            // shared bucket.
                            engine.bandwidthBucket.consume(n.toLong())
                            raf.write(buf, 0, n); written += n
                            progress.update(idx, written - start)
                            val t = downloadedTotal.addAndGet(n.toLong()); val now = System.currentTimeMillis()
                            // t counts bytes across all segments; base and scale map it onto
                            // combinedTotal. For example, base 1000, t 500 and scale 2.0 give
                            // 2000.
                            val totalBytes = base + (t * scale).toLong()
                            val prev = lastTickRef.get()
                            if (now - prev > 500) {
                                val delta = (now - prev).coerceAtLeast(1L)
                                val deltaBytes = t - lastBytesRef.get()
                                // Bytes since the last tick per elapsed time, e.g. 256000 bytes
                                // over 1000 ms give 256000 B/s.
                                val bps = (deltaBytes * 1000 / delta)
                                engine.publishSpeed(item.id, bps)
                                lastTickRef.set(now); lastBytesRef.set(t)
                                engine.dao.updateProgress(item.id, totalBytes, combinedTotal)
                                engine.emit(item, DownloadState.Running, totalBytes, combinedTotal, bps)
                            }
                            currentCoroutineContext().ensureActive()
                        }
                    }
                }
            }
            // An attempt that brought bytes resets the retry budget, and a stream that ends early
            // loops again and resumes from written. One that brought none counts as a failure.
            if (written == attemptStart) throw IOException("range body ended at byte $written")
            attempt = 0
            if (written > end) break
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Throwable) {
            // A cancelled call surfaces as an ordinary exception, so it is rethrown as
            // cancellation instead of being retried.
            if (!currentCoroutineContext().isActive) throw CancellationException("cancelled mid-attempt")
            attempt++
            if (attempt > 5) { LogRing.w("FameIdm.DLEngine", "segment $idx (bytes $written..$end) exhausted retries", e); throw e }
            val delayMs = backoffMs(attempt)
            LogRing.w("FameIdm.DLEngine", "segment $idx drop at byte $written; retry $attempt in ${delayMs}ms (${e.message})")
            // Each segment adds to the shared counter once, however many attempts it makes.
            if (!countedAsRetrying) { countedAsRetrying = true; activeRetries.incrementAndGet() }
            engine.publishPhase(item.id, "Reconnecting… (attempt $attempt/5)")
            delay(delayMs)
        } finally {
            cancelHandle?.dispose()
        }
    }
    // If the counter is still held when the loop ends, this segment gives up its share of it.
    if (countedAsRetrying) {
        countedAsRetrying = false
        if (activeRetries.decrementAndGet() == 0) engine.publishPhase(item.id, restingPhase)
    }
}
