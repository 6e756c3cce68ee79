package com.telsalio.idm.android.download

import android.content.Context
import com.telsalio.idm.android.logs.LogRing
import com.telsalio.idm.android.storage.DownloadDao
import com.telsalio.idm.android.storage.DownloadItem
import com.telsalio.idm.android.storage.DownloadState
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.cancellation.CancellationException
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Request

class DownloadEngine(context: Context, private val dao: DownloadDao) {
    private val appContext = context.applicationContext
    private val settings = SettingsStore(appContext)
    private val bandwidthBucket = TokenBucket(settings.current().bandwidthLimitKbps)

    private val _livePhases = MutableStateFlow<Map<Long, String>>(emptyMap())

    private interface Sink {
        fun existingLength(): Long

        val displayPath: String

        @Throws(FileNotFoundException::class)
        fun openRw(): RandomAccessFile
    }

    /**
     * Any failure in the check counts as false.
     */
    suspend fun checkRedmax(url: String): Boolean = try {
        withContext(kotlinx.coroutines.Dispatchers.IO) { fametube.VideoDownloader.checkRedmax(url) }
    } catch (e: Exception) {
        false
    }

    internal fun headersFor(id: Long): Map<String, String> = extractorHeaders[id].orEmpty()

    companion object {
        private const val TAG = "FameIdm.DLEngine"
        private const val CHUNK_BUFFER = 64 * 1024
        private const val MAX_RETRIES = 5

        @Volatile private var INSTANCE: DownloadEngine? = null

        // Double-checked locking keeps one engine per process, built from the application context.
        fun get(context: Context): DownloadEngine {
            return INSTANCE ?: synchronized(this) {
                val app = context.applicationContext
                INSTANCE ?: DownloadEngine(app, AppDatabase.get(app).downloadDao())
                    .also { INSTANCE = it }
            }
        }
    }

    private suspend fun singleStreamScaled(
        item: DownloadItem, dst: Sink,
        total: Long, scale: Double, base: Long,
        combinedTotal: Long, startAt: Long,
    ) {
        var offset = startAt
        var lastSpeedTick = 0L
        var lastSpeedBytes = startAt
        var attempt = 0
        var isRetrying = false
        // Snapshot the phase that was active when the stream started, so we can
        // restore it after a retry (the retry loop overwrites phase to "Reconnecting").
        val originalPhase = _livePhases.value[item.id]

        while (true) {
            coroutineContext.ensureActive()
            val reqBuilder = Request.Builder().url(item.url)
            // Resume from the bytes already written; the first attempt with startAt 0 sends no
            // Range header.
            if (offset > 0) reqBuilder.header("Range", "bytes=$offset-")
            val req = attachExtractorHeaders(reqBuilder, headersFor(item.id)).build()
            val call = client.newCall(req)
            // If the coroutine is cancelled while execute() is blocked, cancelling the call
            // unblocks it; every exit path below disposes this handler.
            val unregister = coroutineContext[Job]?.invokeOnCompletion { call.cancel() }
            try {
                call.execute().use { resp ->
                    if (!resp.isSuccessful && resp.code != 206) throw IOException("HTTP ${resp.code}")
                    val body = resp.body ?: throw IOException("empty body")
                    body.byteStream().use { stream ->
                        dst.openRw().use { raf ->
                            raf.seek(offset)
                            val buf = ByteArray(CHUNK_BUFFER)
                            var n: Int
                            // Write at the current offset so a resumed or retried request appends
                            // after the bytes already saved instead of restarting the file.
                            while (stream.read(buf).also { n = it } > 0) {
                                // Data flows again after a reconnect: restore the original phase.
                                if (isRetrying) {
                                    isRetrying = false
                                    publishPhase(item.id, originalPhase)
                                }
                                // Throttling happens before each write, so the shared bucket
                                // limits every stream of this engine.
                                bandwidthBucket.consume(n.toLong())
                                raf.write(buf, 0, n)
                                offset += n
                                val now = System.currentTimeMillis()
                                // Speed, progress and state are published at most about every 500
                                // ms, not per chunk.
                                if (now - lastSpeedTick > 500) {
                                    val ms = (now - lastSpeedTick).coerceAtLeast(1)
                                    lastSpeedBytes = offset - lastSpeedBytes
                                    val bps = lastSpeedBytes * 1000 / ms
                                    publishSpeed(item.id, bps)
                                    lastSpeedTick = now
                                    lastSpeedBytes = offset
                                    // Maps this stream's bytes onto the combined progress, e.g.
                                    // base 1000, scale 0.5 and offset 400 give 1200 of
                                    // combinedTotal.
                                    val downloaded = base + (offset * scale).toLong()
                                    dao.updateProgress(item.id, downloaded, combinedTotal)
                                    emit(item, DownloadState.Running, downloaded, combinedTotal, bps)
                                }
                                coroutineContext.ensureActive()
                            }
                        }
                    }
                }
                // A stream that ends cleanly before the known total is treated as a failure so it
                // retries from the new offset; a negative total means the length is unknown and
                // skips this check.
                if (total >= 0 && offset < total) {
                    throw IOException("short read; got $offset, expected $total")
                }
                unregister?.dispose()
                return
            } catch (e: CancellationException) {
                unregister?.dispose()
                throw e
            } catch (e: Throwable) {
                unregister?.dispose()
                // An error raised because the job was cancelled mid-read is rethrown as
                // cancellation rather than counted as a retry.
                if (!coroutineContext.isActive) throw CancellationException("cancelled mid-attempt")
                attempt += 1
                // Retries are counted across the whole stream and never reset after data resumes,
                // so at most MAX_RETRIES reconnects happen in total.
                if (attempt > MAX_RETRIES) {
                    LogRing.w(TAG, "singleStream exhausted retries at byte $offset", e)
                    throw e
                }
                isRetrying = true
                val attemptNum = attempt
                val delayMs = backoffMs(attemptNum)
                LogRing.w(
                    TAG,
                    "singleStream drop at byte $offset; retry ${attemptNum} in ${delayMs}ms (${e.message})",
                )
                publishPhase(item.id, "Reconnecting… (attempt $attemptNum/$MAX_RETRIES)")
                kotlinx.coroutines.delay(delayMs)
            }
        }
    }
}
