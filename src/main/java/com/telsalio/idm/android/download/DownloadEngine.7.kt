package com.telsalio.idm.android.download

import android.content.Context
import com.telsalio.idm.android.logs.LogRing
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.DownloadDao
import com.telsalio.idm.android.storage.DownloadItem
import com.telsalio.idm.android.storage.DownloadState
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Drives the download rows stored in [DownloadDao] and reports their
 * progress through [ProgressSink].
 */
class DownloadEngine(
    private val context: Context,
    private val dao: DownloadDao,
    private val progressSink: ProgressSink = ProgressSink(),
) {
    private val scope = CoroutineScope(Dispatchers.IO)

    @Volatile
    private var connectionsPerFile: Int = 1

    private class FileSink(private val file: File) : Sink {
        override val displayPath: String
            get() = file.absolutePath

        override fun existingLength(): Long = if (file.exists()) file.length() else 0L

        @Throws(FileNotFoundException::class)
        override fun openRw(): RandomAccessFile = RandomAccessFile(file, "rw")
    }

    /** Destination that bytes are written into, with resume support. */
    private interface Sink {
        fun existingLength(): Long

        val displayPath: String

        @Throws(FileNotFoundException::class)
        fun openRw(): RandomAccessFile
    }

    /**
     * Fetches an HLS playlist through [HlsDownloader], moves the result into
     * the row's destination and marks the row done.
     */
    private suspend fun runHlsDownload(item: DownloadItem) {
        publishPhase(item.id, "Resolving playlist…")
        val name = forceContainer(item.fileName.ifBlank { "download" }, "video/mp4")
        val sink = resolveDestination(name)
        dao.update(
            item.copy(
                fileName = name,
                state = DownloadState.Running,
                updatedAt = System.currentTimeMillis(),
                path = sink.displayPath,
            ),
        )
        emit(item, DownloadState.Running)

        val downloader = HlsDownloader(getClient(), context.cacheDir)
        val lastTs = AtomicLong(0L)
        val lastBytes = AtomicLong(0L)
        val result = downloader.download(
            item.url,
            headersFor(item.id),
            item.id,
            HlsDownloader.ProgressCallback { bytes, segment, segments ->
                val now = System.currentTimeMillis()
                // Clamped to at least 1 ms so two callbacks in the same millisecond cannot divide
                // by zero. The first tick measures from 0, so its speed is near zero.
                val elapsed = (now - lastTs.get()).coerceAtLeast(1L)
                val bps = (bytes - lastBytes.get()) * 1000L / elapsed
                lastTs.set(now)
                lastBytes.set(bytes)
                publishSpeed(item.id, bps)
                publishPhase(item.id, "Downloading segment $segment of $segments")
                // Database writes and the emit run on the IO scope, off the callback thread. Ticks
                // are not ordered against each other or against the final update below.
                scope.launch {
                    // Extrapolates the total from the average segment size so far: 3 of 10
                    // segments in 6,000,000 bytes gives 6,000,000 * 10 / 3 = 20,000,000. Until a
                    // segment finishes the total stays 0.
                    val estimatedTotal = if (segment > 0) bytes * segments / segment else 0L
                    dao.updateProgress(item.id, bytes, estimatedTotal)
                    emit(item, DownloadState.Running, bytes, estimatedTotal, bps)
                }
            },
        )

        publishPhase(item.id, "Finalising…")
        // Without a remux the output is a raw transport stream.
        val finalSink = resolveDestination(
            if (!result.remuxed) name.substringBeforeLast('.', name) + ".ts" else name,
        )
        val file = moveIntoDownloads(result.outputFile, finalSink.displayPath)
        runCatching { result.outputFile.delete() }
        runCatching { File(context.cacheDir, "hls-${item.id}").deleteRecursively() }

        // Re-reads the row so fields changed while segments were fetched are kept. It falls back
        // to the original item if the row is gone.
        val current = dao.byId(item.id) ?: item
        dao.update(
            current.copy(
                fileName = file.name,
                totalBytes = result.totalBytes,
                downloadedBytes = result.totalBytes,
                updatedAt = System.currentTimeMillis(),
                path = file.absolutePath,
            ),
        )
        dao.updateProgress(item.id, result.totalBytes, result.totalBytes)
        dao.markDone(item.id, file.absolutePath)
        publishSpeed(item.id, 0L)
        publishPhase(item.id, null)
        LogRing.i(
            "FameIdm.DLEngine",
            "HLS #${item.id} done: ${result.segmentCount} segments, ${result.totalBytes} bytes, remuxed=${result.remuxed}",
        )
    }

    /**
     * Download a single stream (video OR audio) to a temp file, appending
     * progress under a shared combined total.
     */
    private suspend fun downloadStreamToFile(
        url: String,
        accepts: Boolean,
        total: Long,
        dst: File,
        progressScale: Double,
        progressBase: Long,
        item: DownloadItem,
        combinedTotal: Long,
    ) {
        val scaledItem = item.copy(url = url, totalBytes = total)
        // Read once so a concurrent change to the connection count cannot split one file between
        // two layouts.
        val n = connectionsPerFile
        // Several connections are used only when ranges are accepted, the size is known and more
        // than one connection is set. Otherwise one stream resumes from the file length.
        if (accepts && total > 0 && n > 1) {
            // Resume multi-segment: check if already fully done
            val progress = SegmentProgress.loadOrCreate(dst, n, total)
            var doneBytes = 0L
            for (i in 0 until n) doneBytes += progress.written(i)
            // Every segment's written bytes together cover the whole stream, so the file is
            // complete and no connection is opened.
            if (doneBytes >= total) {
                // Treats this stream as already written. Its scaled share is added to the base so
                // the combined progress still moves forward.
                dao.updateProgress(item.id, progressBase + (total * progressScale).toLong(), combinedTotal)
                return
            }
            multiConnectionScaled(scaledItem, dst, total, n, progressScale, progressBase, combinedTotal)
        } else {
            // Resume single-stream: if already complete, just advance progress
            val existing = (if (dst.exists()) dst.length() else 0L).coerceAtLeast(0L)
            // An unknown total (0 or less) never counts as done, so such a stream is always
            // fetched again from its current length.
            val alreadyDone = total > 0 && existing >= total
            if (alreadyDone) {
                dao.updateProgress(item.id, progressBase + (total * progressScale).toLong(), combinedTotal)
                return
            }
            if (existing > 0) {
                LogRing.i("FameIdm.DLEngine", "resuming single-stream into ${dst.name} at byte $existing of $total")
            }
            singleStreamScaled(scaledItem, FileSink(dst), total, progressScale, progressBase, combinedTotal, existing)
        }
    }

    /**
     * Copies [src] into the directory of [preferredPath] under the first
     * free name derived from it and returns the written file.
     */
    private fun moveIntoDownloads(src: File, preferredPath: String): File {
        val target = File(preferredPath)
        // A bare file name with no directory falls back to the shared download folder.
        val parent = target.parentFile ?: File("/storage/emulated/0/Download")
        if (!parent.exists()) parent.mkdirs()
        val stem = target.nameWithoutExtension
        val ext = target.extension.ifBlank { "mp4" }
        // The preferred file first, then `name (1).ext`, `name (2).ext`, ...
        val candidates = sequence {
            yield(target)
            var i = 1
            while (true) {
                yield(File(parent, "$stem ($i).$ext"))
                i++
            }
        }

        // Probe for the first non-existent file, atomically create it so any other
        // concurrent worker sees it as taken.
        val dest = candidates.firstOrNull(::reserveAtomically)
            ?: throw IllegalStateException("Cannot reserve a destination under ${parent.absolutePath}")

        // Stream-copy into the reserved file; delete it if the copy fails.
        val ok = writeCopy(src, dest)
        // On a failed copy the reserved empty file is removed so it does not hold the name.
        if (!ok) {
            runCatching { dest.delete() }
            throw IllegalStateException("Failed to write muxed bytes to ${dest.absolutePath}")
        }
        // Logged only when a numbered name was used because the preferred one already existed.
        if (dest.absolutePath != target.absolutePath) {
            LogRing.i("FameIdm.DLEngine",
                "destination ${target.name} was claimed; wrote to ${dest.name}")
        }
        return dest
    }

    /** Try to create [target] without overwriting. Returns true if we own the slot. */
    private fun reserveAtomically(target: File): Boolean =
        runCatching { target.createNewFile() }.getOrDefault(false)

    private fun writeCopy(src: File, dst: File): Boolean {
        return runCatching {
            dst.outputStream().use { out ->
                src.inputStream().use { input -> input.copyTo(out) }
            }
        }.onFailure { e ->
            LogRing.w("FameIdm.DLEngine", "writeCopy ${dst.absolutePath} failed: ${e.message}")
        }.isSuccess
    }

    /** Emit a progress tick indicating the muxing phase. */
    private fun emitMuxing(item: DownloadItem, combinedTotal: Long) {
        progressSink.listener?.invoke(Progress(
            item.id,
            "${item.fileName} · muxing…",
            (combinedTotal * 0.9).toLong(),
            combinedTotal,
            DownloadState.Running,
            0L,
        ))
    }

    companion object {
        @Volatile private var INSTANCE: DownloadEngine? = null

        /** App-wide singleton shared by every caller. */
        fun forContext(ctx: Context): DownloadEngine {
            // Double-checked locking: the volatile read skips the lock once an instance exists,
            // and the second check inside the lock stops two threads from building two engines.
            INSTANCE?.let { return it }
            synchronized(this) {
                INSTANCE?.let { return it }
                val appDb = AppDatabase.get(ctx)
                // Keeps the Context it is given for as long as the process lives.
                val next = DownloadEngine(
                    context = ctx,
                    dao = appDb.downloads(),
                )
                INSTANCE = next
                return next
            }
        }

        /**
         * Returns null until forContext has run; it never creates an engine.
         */
        fun peek(): DownloadEngine? = INSTANCE
    }
}
