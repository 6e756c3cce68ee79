package com.telsalio.idm.android.download

import android.content.Context
import android.os.Environment
import com.telsalio.idm.android.extractor.Extractor
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.DownloadDao
import com.telsalio.idm.android.storage.DownloadItem
import com.telsalio.idm.android.storage.DownloadState
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class DownloadEngine(
    context: Context,
    private val dao: DownloadDao,
    private val progressSink: ProgressSink = ProgressSink(),
) {

    class ProgressSink {
        /**
         * Volatile so a listener set on one thread is seen by the download threads.
         */
        @Volatile var listener: ((Progress) -> Unit)? = null
    }

    data class Progress(
        val id: Long,
        val fileName: String,
        val downloaded: Long,
        val total: Long,
        val state: DownloadState,
        val bytesPerSec: Long = 0L,
    )

    companion object {
        @Volatile private var instance: DownloadEngine? = null

        /**
         * Double-checked locking keeps one engine per process; later calls return the first
         * instance whatever context they pass.
         */
        fun forContext(ctx: Context): DownloadEngine =
            instance ?: synchronized(this) {
                instance ?: DownloadEngine(
                    ctx,
                    AppDatabase.get(ctx).downloads(),
                ).also { instance = it }
            }

        fun peek(): DownloadEngine? = instance
    }

    private suspend fun multiConnection(
        row: DownloadItem,
        sink: Sink,
        total: Long,
        n: Int,
    ) {
        // Split the byte range into n contiguous chunks, one per connection.
        val chunk = (total + n - 1) / n
        val written = AtomicLong(0L)
        val sampledAtMs = AtomicLong(0L)
        val sampledBytes = AtomicLong(0L)
        coroutineScope {
            val parts = (0 until n.toLong()).map { i ->
                async(Dispatchers.IO) {
                    val start = i * chunk
                    val end = minOf(start + chunk - 1, total - 1)
                    // With fewer bytes than connections, trailing chunks start past the last byte
                    // and are skipped rather than sending an inverted range.
                    if (start > end) return@async
                    HttpEngine.downloadRangeTo(
                        url = row.url,
                        rangeStart = start,
                        rangeEnd = end,
                        userAgent = row.userAgent,
                        cookies = row.cookies,
                        referer = row.referer,
                    ) { data, off ->
                        val pos = start + off
                        // Each write reopens the file so concurrent chunks never share a seek
                        // position; chunks cover disjoint ranges, so writes never overlap.
                        sink.openRw().use { f ->
                            f.seek(pos)
                            f.write(data)
                        }
                        val newTotal = written.addAndGet(data.size.toLong())
                        val now = System.currentTimeMillis()
                        // The timestamp is swapped on every write, so the 250 ms check measures
                        // the gap since the previous write, not since the last report.
                        val prev = sampledAtMs.getAndSet(now)
                        if (now - prev >= 250L) {
                            val deltaBytes = newTotal - sampledBytes.getAndSet(newTotal)
                            // Rate is bytes since the last report over elapsed milliseconds;
                            // 500000 bytes in 250 ms gives 2000000 bytes per second. The floor of
                            // 1 ms avoids division by zero.
                            val bps = deltaBytes * 1000L / maxOf(now - prev, 1L)
                            dao.updateProgress(row.id, newTotal, total, bps)
                            publishSpeed(row.id, bps)
                            // Listeners are invoked on the main thread here, while emit calls them
                            // on whatever thread it runs on.
                            withContext(Dispatchers.Main) {
                                progressSink.listener?.invoke(
                                    Progress(row.id, row.fileName, newTotal, total, DownloadState.Running, bps),
                                )
                            }
                        }
                    }
                }
            }
            parts.awaitAll()
        }
        // Once every chunk has finished, progress is forced to total so the final state does not
        // depend on the last sampled report.
        dao.updateProgress(row.id, total, total)
        emit(row, DownloadState.Running, total, total, 0L)
        publishSpeed(row.id, 0L)
    }

    private fun emit(
        row: DownloadItem,
        state: DownloadState,
        downloaded: Long = row.downloadedBytes,
        total: Long = row.totalBytes,
        bytesPerSec: Long = 0L,
    ) {
        progressSink.listener?.invoke(
            Progress(row.id, row.fileName, downloaded, total, state, bytesPerSec),
        )
    }

    private fun resolveDestination(fileName: String): Sink {
        // Characters that are invalid in common file systems become underscores, so a name cannot
        // point into another directory.
        val safe = fileName.replace(Regex("[\\\\/:*?\"<>|]"), "_")
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!dir.exists()) dir.mkdirs()
        return FileSink(File(dir, safe))
    }

    internal data class Probe(
        val totalBytes: Long,
        val acceptsRanges: Boolean,
        val contentType: String?,
        val contentDispoName: String?,
        val urlPathName: String?,
    )

    internal interface SmartPick {
        data class Pair(val video: Extractor.Format, val audio: Extractor.Format) : SmartPick
        data class Complete(val fmt: Extractor.Format) : SmartPick
    }

    private class FileSink(private val file: File) : Sink {
        override val displayPath: String get() = file.absolutePath
        override fun openRw(): RandomAccessFile = RandomAccessFile(file, "rw")
        override fun existingLength(): Long = if (file.exists()) file.length() else 0L
    }

    internal interface Sink {
        fun openRw(): RandomAccessFile
        val displayPath: String
        fun existingLength(): Long
    }
}
