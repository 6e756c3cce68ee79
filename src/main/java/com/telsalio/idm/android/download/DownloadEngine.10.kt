package com.telsalio.idm.android.download

import com.telsalio.idm.android.storage.DownloadDao
import com.telsalio.idm.android.storage.DownloadItem
import com.telsalio.idm.android.storage.DownloadState
import java.io.IOException
import java.io.RandomAccessFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import okhttp3.Request

class DownloadEngine(
    private val dao: DownloadDao,
    private val scope: CoroutineScope,
    settings: AppSettings,
) {
    private val bandwidthBucket = TokenBucket(initialRate = settings.maxBytesPerSecond)

    interface Sink {
        val displayPath: String
        fun existingLength(): Long
        fun openRw(): RandomAccessFile
    }

    /**
     * Copies the response for [item] into [sink] over one connection, resuming
     * from the sink's existing length with a `Range` request when it is non-empty.
     */
    private suspend fun singleStream(item: DownloadItem, sink: Sink, total: Long) {
        val start = sink.existingLength().coerceAtLeast(0L)

        val request = Request.Builder()
            .url(item.url)
            .apply {
                if (start > 0L) header("Range", "bytes=$start-")
                attachExtractorHeaders(this, headersFor(item.id))
            }
            .build()

        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful && resp.code != 206) {
                throw IOException("HTTP ${resp.code}")
            }
            val body = resp.body ?: throw IOException("empty body")
            body.byteStream().use { input ->
                sink.openRw().use { raf ->
                    raf.seek(start)
                    var downloaded = start
                    val buf = ByteArray(64 * 1024)
                    var lastEmit = 0L
                    var lastBytes = downloaded
                    var bps = 0L
                    while (true) {
                        val n = input.read(buf)
                        if (n <= 0) break
                        // Throttling happens before each write, so the limit from settings caps
                        // disk writes as well as network reads.
                        bandwidthBucket.consume(n.toLong())
                        raf.write(buf, 0, n)
                        downloaded += n
                        val now = System.currentTimeMillis()
                        // Report speed and progress at most every 500 ms.
                        if (now - lastEmit > 500L) {
                            // The first window starts from lastEmit = 0, so its divisor is the
                            // whole epoch time and the first reported speed is close to zero;
                            // later windows give true bytes per second, e.g. 1 MB over 500 ms is
                            // 2,000,000.
                            bps = (downloaded - lastBytes)
                                .times(1000L).div((now - lastEmit).coerceAtLeast(1L))
                            lastEmit = now
                            lastBytes = downloaded
                            publishSpeed(item.id, bps)
                            // Total is raised to at least the bytes written, so progress never
                            // exceeds 100% when the length is unknown or too small.
                            dao.updateProgress(item.id, downloaded, maxOf(total, downloaded))
                            emit(item, DownloadState.Running, downloaded, maxOf(total, downloaded), bps)
                        }
                        // Cancellation is checked only between reads, so a blocked read delays the
                        // abort until data or an error arrives.
                        if (!scope.isActive) {
                            // Engine scope cancelled; abort the transfer.
                            throw IOException("cancelled")
                        }
                    }
                    // The final position is saved even when the last chunk fell inside a 500 ms
                    // window.
                    dao.updateProgress(item.id, downloaded, maxOf(total, downloaded))
                }
            }
        }
        // Speed is reset only after a normal finish; an exception skips this line.
        publishSpeed(item.id, 0L)
    }

    companion object {
        @Volatile private var INSTANCE: DownloadEngine? = null
    }
}
