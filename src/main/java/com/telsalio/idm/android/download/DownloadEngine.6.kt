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

class DownloadEngine(
    private val context: Context,
    private val dao: DownloadDao,
    private val progressSink: ProgressSink? = null,
) {
    companion object {
        @Volatile private var INSTANCE: DownloadEngine? = null
        fun forContext(ctx: Context): DownloadEngine =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: DownloadEngine(ctx, AppDatabase.get(ctx).downloads()).also { INSTANCE = it }
            }

        /** Already-initialised instance, or null; never creates one. */
        fun peek(): DownloadEngine? = INSTANCE
    }

    private interface Sink {
        fun existingLength(): Long

        val displayPath: String

        @Throws(FileNotFoundException::class)
        fun openRw(): RandomAccessFile
    }

    /**
     * [runPairedDownload]: the DASH path. Downloads [DownloadItem.url] (video)
     * and [DownloadItem.audioUrl] (audio) as separate streams, muxes them
     * locally and marks the item done with the merged file path.
     */
    private suspend fun runPairedDownload(item: DownloadItem) {
        val audioUrl = item.audioUrl ?: return
        val cacheDir = File(context.cacheDir, "muxstage").apply { mkdirs() }

        // Cached streams from an earlier run, ignoring their ".parts" sidecars.
        val cachedVideo = cacheDir.listFiles { f ->
            f.name.startsWith("${item.id}-video.") && !f.name.endsWith(".parts")
        }?.firstOrNull()
        val cachedAudio = cacheDir.listFiles { f ->
            f.name.startsWith("${item.id}-audio.") && !f.name.endsWith(".parts")
        }?.firstOrNull()
        val hasPartialSidecar =
            (cachedVideo?.let { SegmentProgress.sidecarFor(it).exists() } == true) ||
            (cachedAudio?.let { SegmentProgress.sidecarFor(it).exists() } == true)
        val cachedTotal = (cachedVideo?.length() ?: 0L) + (cachedAudio?.length() ?: 0L)
        val targetTotal = item.totalBytes

        // Reuse the cache only when:
        //   • Both streams exist.
        //   • Neither stream has a resume sidecar.
        //   • The cached size is within 1% of the recorded total so we
        //     don't reuse a truncated file.
        val canReuseCache = cachedVideo != null && cachedAudio != null &&
                !hasPartialSidecar &&
                targetTotal > 0L &&
                cachedTotal >= targetTotal * 99 / 100
        if (hasPartialSidecar) {
            LogRing.i("FameIdm.DLEngine",
                "cache for #${item.id} has sidecar(s); re-probe and resume per-segment")
        }
        val total: Long
        val videoFile: File
        val audioFile: File
        val sink: Sink
        if (canReuseCache) {
            videoFile = cachedVideo!!
            audioFile = cachedAudio!!
            total = videoFile.length() + audioFile.length()
            LogRing.i("FameIdm.DLEngine",
                "reusing cached streams for #${item.id} " +
                "(video=${videoFile.length()} audio=${audioFile.length()}); " +
                "skipping probe + download")
            // Resolve destination name from item state (no contentType
            // available; trust the existing fileName).
            val kept = if (item.fileName.lowercase().endsWith(".mp4"))
                item.fileName else forceContainer(item.fileName, "video/mp4")
            sink = resolveDestination(kept)
            dao.update(item.copy(
                fileName = kept,
                state = DownloadState.Running,
                totalBytes = total,
                updatedAt = System.currentTimeMillis(),
                filePath = sink.displayPath,
            ))
            // Show the reused streams as mostly done before muxing.
            dao.updateProgress(item.id, (total * 0.90).toLong(), total)
        } else {
            // ── Probe-guard: log itag + mime per stream ──────────────
            // The URLs we're about to fetch must be distinct streams.
            val vItag = Regex("itag=(\\d+)").find(item.url)?.groupValues?.get(1) ?: "?"
            val aItag = Regex("itag=(\\d+)").find(audioUrl)?.groupValues?.get(1) ?: "?"
            val vMime = Regex("mime=([^&]+)").find(item.url)?.groupValues?.get(1) ?: "?"
            val aMime = Regex("mime=([^&]+)").find(audioUrl)?.groupValues?.get(1) ?: "?"
            LogRing.i("FameIdm.DLEngine",
                "pair: video itag=$vItag mime=$vMime  audio itag=$aItag mime=$aMime")

            // ── Host guard: log whether the audio URL shares the video URL's prefix ──
            val vHost = item.url.substringBefore('/', "")
            LogRing.i("FameIdm.DLEngine", "pair URLs sameHost=${audioUrl.startsWith(item.url.substringBefore("/videoplayback"))}")

            // Decide container FROM the video's content-type at probe time.
            val vProbe = probe(item.url, item.fileName, headersFor(item.id))
            // Probe the audio side too, under a separate name hint.
            val aProbe = probe(audioUrl, "${item.fileName}.audio", headersFor(item.id))
            LogRing.i("FameIdm.DLEngine", "pair: vContentType=${vProbe.contentType} aContentType=${aProbe.contentType}")
            total = vProbe.totalBytes.coerceAtLeast(0) + aProbe.totalBytes.coerceAtLeast(0)
            // Resolve the destination name BEFORE staging. `chooseFileName()`
            // picks the best of filename hint / Content-Disposition / URL path / content-type.
            val chosenName = forceContainer(
                chooseFileName(
                    item.fileName.takeUnless { it.isBlank() || it == "download" },
                    vProbe.contentDispoName,
                    vProbe.urlPathName,
                    vProbe.contentType,
                ),
                vProbe.contentType,
            )
            sink = resolveDestination(chosenName)
            videoFile = File(cacheDir, "${item.id}-video.${vProbe.contentType.extOrDefault("mp4")}")
            audioFile = File(cacheDir, "${item.id}-audio.${aProbe.contentType.extOrDefault("m4a")}")
            dao.update(item.copy(
                fileName = chosenName, state = DownloadState.Running, totalBytes = total,
                updatedAt = System.currentTimeMillis(),
                filePath = sink.displayPath,
            ))

            // Download video first, then audio.
            publishPhase(item.id, "Downloading video\u2026")
            downloadStreamToFile(item.url, vProbe.acceptsRanges, vProbe.totalBytes, videoFile,
                progressScale = 0.45, progressBase = 0L, item, combinedTotal = total)

            publishPhase(item.id, "Downloading audio\u2026")
            downloadStreamToFile(audioUrl, aProbe.acceptsRanges, aProbe.totalBytes, audioFile,
                progressScale = 0.45, progressBase = (total * 0.45).toLong(), item, combinedTotal = total)
        }

        // Mux the staged streams into an intermediate .mp4.
        publishPhase(item.id, "Waiting to mux\u2026")
        emitMuxing(item, total)
        val out = File(cacheDir, "${item.id}-out.mp4")
        runCatching { out.delete() }
        LogRing.i("FameIdm.DLEngine", "muxing: video=${videoFile.length()} audio=${audioFile.length()} -> ${out.absolutePath}")
        LogRing.i("FameIdm.DLEngine", "video tracks: ${probeTracks(videoFile)}")
        LogRing.i("FameIdm.DLEngine", "audio tracks: ${probeTracks(audioFile)}")
        // Muxing is local-only — speed is meaningless.
        publishSpeed(item.id, 0L)
        val sum = AtomicLong(0)
        val onMuxedProgress: (Long, Long) -> Unit = { v, a ->
            sum.addAndGet(v + a)
            val label = when {
                a <= 0L -> "Muxing video\u2026"
                v < total / 3 -> "Muxing video\u2026"
                v < total * 2 / 3 -> "Muxing audio\u2026"
                else -> "Finishing mux\u2026"
            }
            publishPhase(item.id, label)
            emitProgress(item.id, total, sum.toFloat() / total, 0L)
        }
        // Three-tier mux fallback: Mp4ParserMuxer → MediaMuxer → Media3 Transformer.
        val muxedOk = withMuxLock(item.id) {
            Mp4ParserMuxer.mux(videoFile, audioFile, out, onMuxedProgress)
        }
        val muxerOk = if (muxedOk) true else {
            LogRing.w("FameIdm.DLEngine", "Mp4ParserMuxer failed; trying raw MediaMuxer")
            runCatching { out.delete() }
            withMuxLock(item.id) {
                rawMuxerFallback(videoFile, audioFile, out)
            }
        }
        val finalMuxerOk = if (muxerOk) true else {
            LogRing.w("FameIdm.DLEngine", "MediaMuxer failed; trying Media3 Transformer")
            runCatching { out.delete() }
            withMuxLock(item.id) {
                transformerFallback(this, videoFile, audioFile, out)
            }
        }
        if (!finalMuxerOk) {
            // All muxers failed — keep video/audio on disk for a Retry and
            // surface a clean error so the user can retry without
            // re-downloading.
            LogRing.e("FameIdm.DLEngine",
                "all muxers failed -- staged streams kept at ${videoFile.absolutePath} and " +
                "${audioFile.absolutePath} for retry")
            runCatching { out.delete() }
            error("Mux failed. Tap Retry to try again (no re-download needed).")
        }

        // ── Move merged MP4 from app-private staging to the destination folder ──
        val finalFile = moveIntoDownloads(out, sink.displayPath)
        runCatching { out.delete() }
        dao.update(dao.byId(item.id)?.copy(
            fileName = finalFile.name, updatedAt = System.currentTimeMillis(), filePath = finalFile.absolutePath,
        ) ?: item.copy(fileName = finalFile.name, updatedAt = System.currentTimeMillis(), filePath = finalFile.absolutePath))
        dao.updateProgress(item.id, total, total)
        runCatching { videoFile.delete() }; runCatching { audioFile.delete() }
        dao.markDone(item.id, finalFile.absolutePath)
        publishSpeed(item.id, 0L)
        publishPhase(item.id, null)
    }
}
