package com.telsalio.idm.android.download

import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * On-disk progress sidecar for resuming a segmented download.
 *
 * Format on disk (one number per line):
 *   line 0     — total content length
 *   line 1     — segment count
 *   lines 2..N — per-segment cumulative bytes written
 *
 * Throttle: [update] flushes at most once every 500 ms per instance.
 */
internal class SegmentProgress private constructor(
    private val sidecar: File,
    val segmentCount: Int,
    val total: Long,
) {
    @Volatile private var lastSaveMs: Long = 0L
    private val written: Array<AtomicLong> = Array(segmentCount) { AtomicLong(0) }

    fun written(idx: Int): Long = if (idx in 0 until segmentCount) written[idx].get() else 0L

    fun update(idx: Int, value: Long) {
        if (idx !in 0 until segmentCount) return
        written[idx].set(value)
        val now = System.currentTimeMillis()
        // The throttle is per instance and uses wall-clock time. Updates inside the 500 ms window
        // reach disk only at the next flush or an explicit persist().
        if (now - lastSaveMs > 500) {
            lastSaveMs = now
            persist()
        }
    }

    @Synchronized
    fun persist() {
        // Writing to a temp file first keeps a reader of the sidecar from seeing a half-written
        // file.
        val tmp = File(sidecar.parentFile, sidecar.name + ".tmp")
        try {
            tmp.bufferedWriter().use { w ->
                w.write(total.toString()); w.newLine()
                w.write(segmentCount.toString()); w.newLine()
                for (i in 0 until segmentCount) {
                    w.write(written[i].get().toString())
                    w.newLine()
                }
            }
            // Replace the sidecar by rename; fall back to copy if the rename fails.
            if (!tmp.renameTo(sidecar)) {
                tmp.copyTo(sidecar, overwrite = true)
                tmp.delete()
            }
        } catch (_: Throwable) {
            // Best effort: a failed write is skipped; the next persist writes a fresh one.
        }
    }

    /** Deletes the sidecar file. */
    fun clear() { runCatching { sidecar.delete() } }

    companion object {
        fun sidecarFor(stagedFile: File): File = File(stagedFile.parentFile, stagedFile.name + ".parts")

        /**
         * Load the on-disk progress for [stagedFile], validating against the live
         * [total] + [segmentCount]. Returns a fresh zero-progress instance if
         * the sidecar is missing, the values mismatch, or the sidecar is corrupted.
         */
        fun loadOrCreate(stagedFile: File, segmentCount: Int, total: Long): SegmentProgress {
            val sidecar = sidecarFor(stagedFile)
            val fresh = SegmentProgress(sidecar, segmentCount, total)
            if (!sidecar.exists()) return fresh
            // Without staged bytes, stored progress cannot be trusted, so the sidecar is dropped.
            if (!stagedFile.exists() || stagedFile.length() == 0L) {
                sidecar.delete(); return fresh
            }
            return try {
                val rows = sidecar.readLines()
                val storedTotal = rows.getOrNull(0)?.toLongOrNull()
                val storedSegs = rows.getOrNull(1)?.toIntOrNull()
                // A different total or segment count means a different split, so the old offsets
                // would land in the wrong places.
                if (storedTotal != total || storedSegs != segmentCount) {
                    sidecar.delete(); return fresh
                }
                // A truncated sidecar gives zero progress but is not deleted here; the next
                // persist overwrites it.
                if (rows.size < 2 + segmentCount) return fresh
                for (i in 0 until segmentCount) {
                    // A line that cannot be parsed counts as 0 bytes for that segment, so the
                    // segment restarts instead of the whole load failing.
                    fresh.written[i].set(rows[2 + i].toLongOrNull() ?: 0L)
                }
                // Sanity: if any segment claims more bytes than the staged file
                // is long, treat the sidecar as bogus and reset.
                val maxReported = (0 until segmentCount).maxOfOrNull {
                    // This is ceiling division. For example, a total of 10 with 3 segments gives 4
                    // bytes per segment, so the segments start at 0, 4 and 8.
                    val perSeg = (total + segmentCount - 1) / segmentCount
                    val start = it * perSeg
                    start + fresh.written[it].get()
                } ?: 0L
                // The staged file must be at least as long as the furthest byte any segment claims
                // to have written.
                if (stagedFile.length() < maxReported) {
                    sidecar.delete()
                    for (i in 0 until segmentCount) fresh.written[i].set(0)
                }
                fresh
            } catch (_: Throwable) {
                runCatching { sidecar.delete() }
                fresh
            }
        }
    }
}
