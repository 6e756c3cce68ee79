package com.telsalio.idm.android.download

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import com.telsalio.idm.android.logs.LogRing
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.DownloadDao
import com.telsalio.idm.android.storage.DownloadItem
import com.telsalio.idm.android.storage.DownloadProtocol
import com.telsalio.idm.android.storage.DownloadState
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class DownloadEngine(
    private val context: Context,
    private val dao: DownloadDao,
    private val progressSink: ProgressSink? = null
) {
    /**
     * SupervisorJob keeps one failed download from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val activeJobs = ConcurrentHashMap<Long, Job>()

    companion object {
        @Volatile
        private var INSTANCE: DownloadEngine? = null

        fun forContext(ctx: Context): DownloadEngine {
            // The unlocked read skips the lock once set; the @Volatile field makes that read see a
            // fully built engine.
            INSTANCE?.let { return it }
            return synchronized(this) {
                // Re-checks inside the lock so two racing callers never build two engines.
                INSTANCE ?: DownloadEngine(ctx, AppDatabase.get(ctx).downloads()).also { INSTANCE = it }
            }
        }

        fun peek(): DownloadEngine? = INSTANCE
    }

    private interface Sink {
        fun existingLength(): Long

        val displayPath: String

        @Throws(FileNotFoundException::class)
        fun openRw(): RandomAccessFile
    }

    fun clearAll(deleteFiles: Boolean) {
        // Iterates a copy of the keys so entries can be removed while looping over the concurrent
        // map.
        for (id in activeJobs.keys.toList()) {
            activeJobs.remove(id)?.cancel()
        }
        scope.launch {
            val snapshot = dao.snapshotAll()
            if (deleteFiles) {
                for (row in snapshot) {
                    val path = row.destinationPath ?: continue
                    runCatching { File(path).delete() }
                }
            }
            // Mux cache entries are removed for every row, even when deleteFiles is false and the
            // downloaded files stay.
            for (row in snapshot) deleteMuxCacheFor(row.id)
            // Rows are deleted last, after the snapshot has supplied every path and id.
            dao.deleteAll()
        }
    }

    /**
     * Cancel every active download and the engine's scope.
     */
    fun shutdown() {
        for (job in activeJobs.values) job.cancel()
        activeJobs.clear()
        scope.cancel()
    }

    private suspend fun runDownload(item: DownloadItem) {
        if (item.protocol == DownloadProtocol.HLS) {
            runHlsDownload(item)
            return
        }
        // A row with a separate audio URL takes the paired-download route.
        if (!item.audioUrl.isNullOrBlank()) {
            runPairedDownload(item)
            return
        }
        val probe = probe(item.url, item.fileName, headersFor(item.id))
        val expectedTotal = probe.totalBytes
        val cleanName = chooseFileName(
            preferred = item.fileName.takeIf { it.isNotBlank() && it != "download" },
            contentDispoName = probe.contentDispoName,
            urlPathName = probe.urlPathName,
            contentType = probe.contentType
        )
        val dst = resolveDestination(cleanName)
        val displayPath = dst.displayPath
        // The row is marked Running with the final name and path before any bytes are written.
        dao.update(
            item.copy(
                fileName = cleanName,
                state = DownloadState.Running,
                totalBytes = expectedTotal,
                updatedAt = System.currentTimeMillis(),
                destinationPath = displayPath
            )
        )
        emit(item, DownloadState.Running, totalBytes = expectedTotal)

        // Resume from the destination's current size.
        val resumeFrom = dst.existingLength().coerceAtLeast(0L)
        if (resumeFrom > 0L) {
            LogRing.i("FameIdm.DLEngine", "resuming #${item.id} at byte $resumeFrom of $expectedTotal")
        }
        // Fall back to the bytes already on disk when the probe reported no total.
        val combinedTotal = if (expectedTotal > 0) expectedTotal else resumeFrom

        // Scale 1.0 with offset 0 means this single stream covers the whole progress range.
        singleStreamScaled(item, dst, expectedTotal, 1.0, 0L, combinedTotal, resumeFrom)
        dao.markDone(item.id, dst.displayPath)
    }

    // Describes the track layout of a media file for diagnostic log lines.
    // Swallows errors.
    private fun probeTracks(file: File): String {
        // Files under 64 bytes are reported without opening an extractor.
        if (!file.exists() || file.length() < 64) return "missing/empty"
        val ex = MediaExtractor()
        return try {
            ex.setDataSource(file.absolutePath)
            val sb = StringBuilder()
            sb.append("count=").append(ex.trackCount)
            for (i in 0 until ex.trackCount) {
                val fmt = ex.getTrackFormat(i)
                sb.append("; [").append(i).append("] mime=")
                sb.append(fmt.getString(MediaFormat.KEY_MIME) ?: "?")
            }
            sb.toString()
        } catch (t: Throwable) {
            "extractor error: ${t.message}"
        } finally {
            // Release runs on every path, and an error from it does not replace the result.
            runCatching { ex.release() }
        }
    }

}
