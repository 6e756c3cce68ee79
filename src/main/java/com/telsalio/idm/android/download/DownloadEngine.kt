package com.telsalio.idm.android.download

import android.content.Context
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import com.telsalio.idm.android.extractor.AudioPairing
import com.telsalio.idm.android.extractor.Extractor
import com.telsalio.idm.android.logs.LogRing
import com.telsalio.idm.android.settings.SettingsStore
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.DownloadDao
import com.telsalio.idm.android.storage.DownloadItem
import com.telsalio.idm.android.storage.DownloadProtocol
import com.telsalio.idm.android.storage.DownloadState
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.RandomAccessFile
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Coroutine-based download orchestrator. Queues items in Room, runs the
 * downloads and updates the row's state/progress via the DAO so the UI Flow
 * updates reach the screens reactively.
 */
class DownloadEngine(
    internal val context: Context,
    internal val dao: DownloadDao,
    val progressSink: ProgressSink = ProgressSink(),
) {
    /**
     * User-picked destination tree URI. Null means the default location.
     */
    @Volatile var destinationTreeUri: Uri? = null

    /**
     * Pluggable progress listener for download tasks.
     */
    class ProgressSink {
        /**
         * Volatile so a listener swapped on one thread is seen by download workers without
         * locking.
         */
        @Volatile var listener: ((Progress) -> Unit)? = null
    }

    /**
     * SupervisorJob keeps one failing download from cancelling the other coroutines in this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Running jobs keyed by item id; concurrent map because launches touch it from several IO
     * threads.
     */
    private val activeJobs = ConcurrentHashMap<Long, Job>()

    private val concurrencyMutex = Mutex()

    private val transitionMutex = Mutex()

    // Serialises mux operations across concurrent downloads.
    private val muxMutex = Mutex()

    // Shared across all downloads of this engine so the aggregate speed is
    // bounded by one limit.
    internal val bandwidthBucket = TokenBucket()

    // Concurrency settings; volatile so writes from other threads are visible
    // to the engine's IO scope without a Mutex.
    @Volatile var maxConcurrent: Int = 3
        set(value) {
            field = value
            // A raised limit starts queued items into the slots it frees.
            scope.launch { dao.byState(DownloadState.Queued).forEach { startIfRoom(it.id) } }
        }
    @Volatile var connectionsPerFile: Int = 8

    /**
     * Shared OkHttp client. callTimeout=0 lets long downloads finish without
     * firing the per-call deadline.
     */
    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .callTimeout(0, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .addInterceptor(BrowserHeaderInterceptor)
            .build()
    }

    // Live per-item speed and phase signals for the UI.
    private val _liveSpeeds = MutableStateFlow<Map<Long, Long>>(emptyMap())
    val liveSpeeds: StateFlow<Map<Long, Long>> = _liveSpeeds.asStateFlow()
    private val _livePhases = MutableStateFlow<Map<Long, String>>(emptyMap())
    val livePhases: StateFlow<Map<Long, String>> = _livePhases.asStateFlow()

    // Per-item HTTP headers, keyed by item id.
    private val perItemHeaders = ConcurrentHashMap<Long, Map<String, String>>()

    private val COMMON_EXTS = setOf(
        "mp4", "mkv", "webm", "mov", "3gp", "avi", "flv", "ts", "m4v", "mp3",
        "m4a", "aac", "flac", "wav", "ogg", "opus", "jpg", "jpeg", "png", "gif", "webp", "bmp", "pdf", "zip",
        "7z", "rar", "tar", "gz", "xz", "txt", "srt", "vtt", "m3u8", "mpd", "doc", "docx", "xls", "xlsx", "ppt",
        "pptx", "csv", "json", "apk", "exe", "dmg", "iso",
    )

    /** The demotion of carried-over rows below; enqueue waits for it so a new item is never demoted. */
    private val carryOver: Job

    init {
        // The destination folder chosen in Settings; null keeps the Download folder.
        scope.launch {
            SettingsStore(context).destTreeUri.collect { destinationTreeUri = it?.let(Uri::parse) }
        }
        // On construction, demote Running/Queued rows carried over from a
        // previous session to Paused. A fresh install with no rows is a no-op.
        carryOver = scope.launch {
            // Only Running and Queued rows are demoted; other states returned by pending() keep
            // their state, so a relaunch never resumes work on its own.
            val pendingRows = dao.pending().filter {
                it.state == DownloadState.Running || it.state == DownloadState.Queued
            }
            if (pendingRows.isEmpty()) return@launch
            LogRing.i(
                "FameIdm.DLEngine",
                "demoting ${pendingRows.size} stale carry-over item(s) to Paused",
            )
            for (item in pendingRows) {
                dao.updateState(item.id, DownloadState.Paused)
            }
        }
    }

    internal fun publishSpeed(id: Long, bps: Long) {
        // Each publish replaces the whole map with a new copy, so collectors of the StateFlow see
        // a changed value; a zero or negative speed removes the entry instead of showing 0. update
        // retries on a concurrent publish, so no entry is lost.
        _liveSpeeds.update { speeds -> speeds.toMutableMap().apply {
            if (bps <= 0L) remove(id) else put(id, bps)
        } }
    }

    internal fun publishPhase(id: Long, phase: String?) {
        // A null phase removes the item's entry, and a non-null phase replaces it.
        _livePhases.update { phases -> phases.toMutableMap().apply {
            if (phase == null) remove(id) else put(id, phase)
        } }
    }

    /**
     * HTTP headers registered for the given download id. Empty map when the
     * entry was registered without headers.
     */
    internal fun headersFor(id: Long): Map<String, String> =
        perItemHeaders[id] ?: emptyMap()

    /**
     * Inserts [item] as Queued and stores [headers] under the assigned id
     * before starting the download.
     */
    fun enqueue(item: DownloadItem, headers: Map<String, String> = emptyMap()) {
        scope.launch {
            carryOver.join()
            // The id assigned by the DAO, not item.id, keys the headers and the start, so the
            // copied item's own id is not relied on here.
            val id = dao.insert(item.copy(state = DownloadState.Queued))
            // Empty header maps are not stored; headersFor still returns an empty map for those
            // ids.
            if (headers.isNotEmpty()) {
                perItemHeaders[id] = headers
            }
            LogRing.i("FameIdm.DLEngine", "queued #$id ${item.url}")
            // Headers are stored before the start so the download reads them on its first request.
            startIfRoom(id)
        }
    }

    /**
     * Smart Download: resolves the formats of [pageUrl] and downloads the best
     * pick in the engine scope.
     */
    fun smartDownload(pageUrl: String, preferredName: String? = null) {
        scope.launch {
            smartDownloadPage(pageUrl, preferredName)
        }
    }

    /**
     * Picks the best direct-protocol complete format; otherwise the best
     * video-only format paired with a matching audio format; otherwise the
     * best audio alone. Null when nothing fits.
     */
    internal fun pickBest(formats: List<Extractor.Format>): SmartPick? {
        // Only direct-protocol formats are considered in every branch below, so a list with only
        // other protocols always yields null.
        val direct = formats.filter { AudioPairing.isDirectProtocol(it.protocol) }
        val completes = direct.filter { it.isComplete }
        // Ranking is height * 1000 plus audio bitrate, so any taller format beats any shorter one
        // and bitrate only breaks ties at equal height; e.g. 720p at 128 kbps scores 720128, above
        // 480p at 320 kbps at 480320.
        val bestComplete = completes.maxByOrNull {
            (it.height ?: 0) * 1000 + (it.abr?.toInt() ?: 0)
        }
        val bestVideo = direct
            .filter { it.hasVideo && !it.hasAudio }
            .maxByOrNull { (it.height ?: 0) * 100 + (it.fps?.toInt() ?: 0) }
        val audios = direct.filter { it.hasAudio && !it.hasVideo }
        val bestAudio = bestAudioFor(bestVideo, audios)
        LogRing.i(
            "FameIdm.DLEngine",
            "pickBest: complete=${bestComplete?.formatId} (${bestComplete?.height}p) " +
                "video=${bestVideo?.formatId} (${bestVideo?.height}p ${bestVideo?.ext}) " +
                "audio=${bestAudio?.formatId} (${bestAudio?.ext} ${bestAudio?.abr?.toInt()}kbps)",
        )
        return when {
            bestComplete != null -> SmartPick.Complete(video = bestComplete)
            bestVideo != null && bestAudio != null -> SmartPick.Pair(video = bestVideo, audio = bestAudio)
            // With no complete format and no pairable video, a lone audio stream is still returned
            // as a Complete pick, so callers cannot assume Complete.video carries video.
            bestAudio != null -> SmartPick.Complete(video = bestAudio)
            else -> null
        }
    }

    /** Internal Smart-Download variant — see [smartDownloadTask]. */
    internal sealed interface SmartPick {
        data class Complete(val video: Extractor.Format) : SmartPick
        data class Pair(val video: Extractor.Format, val audio: Extractor.Format) : SmartPick
    }

    /**
     * Pick the "best" (highest audio bitrate) audio format for the given video,
     * preferring formats whose container fits the video's and falling back to
     * all formats when none fits. Returns null when no audio formats are available.
     */
    private fun bestAudioFor(
        video: Extractor.Format?,
        audioFormats: List<Extractor.Format>
    ): Extractor.Format? {
        // Formats without abr count as 0.0, so they are chosen only when none reports a bitrate.
        if (video == null) return audioFormats.maxByOrNull { it.abr ?: 0.0 }
        val compatible = audioFormats.filter { isCompatible(video.ext, it.ext) }
        // With no container match, every audio format is eligible, so a video with any audio still
        // gets one.
        val pool = compatible.ifEmpty { audioFormats }
        return pool.maxByOrNull { it.abr ?: 0.0 }
    }

    /** Returns true when the audio ext is reasonable for the given video ext. */
    private fun isCompatible(videoExt: String?, audioExt: String?): Boolean {
        val videoFamily = videoExt?.lowercase()
        val audioFamily = audioExt?.lowercase()
        // mp4 video takes m4a/mp4/aac audio, webm video takes webm/opus/ogg audio;
        // any other video ext accepts every audio ext.
        return when (videoFamily) {
            "mp4" -> audioFamily in setOf("m4a", "mp4", "aac")
            "webm" -> audioFamily in setOf("webm", "opus", "ogg")
            else -> true
        }
    }

    private suspend fun startIfRoom(id: Long) {
        concurrencyMutex.withLock {
            // A full engine leaves the item untouched; it is started later when a finishing job's
            // finally block promotes it.
            if (activeJobs.size >= maxConcurrent) return
            val item = dao.byId(id) ?: return
            // Done items are never relaunched, so a repeated promotion of a finished id does
            // nothing.
            if (item.state == DownloadState.Done) return
            launchDownload(item)
        }
    }

    private fun launchDownload(item: DownloadItem) {
        val job = scope.launch {
            try {
                dao.updateState(item.id, DownloadState.Running)
                emit(item, DownloadState.Running)
                runDownload(item)
                emit(item, DownloadState.Done)
            } catch (e: CancellationException) {
                // Log the cancellation and re-throw it so it keeps propagating;
                // the finally block below still runs the teardown.
                LogRing.i("FameIdm.DLEngine", "download ${item.id} cancelled mid-flight")
                throw e
            } catch (t: Throwable) {
                LogRing.e("FameIdm.DLEngine", "download ${item.id} failed", t)
                // An exception with a null message stores its class's simple name instead, so the
                // error text is never null.
                dao.markError(item.id, t.message ?: t.javaClass.simpleName)
                emit(item, DownloadState.Error)
            } finally {
                // Removing the entry frees a slot before promotion, so startIfRoom's size check
                // can admit the next Queued item.
                activeJobs.remove(item.id)
                // Promote next queued item; NonCancellable lets a paused or cancelled job still
                // hand its slot on.
                withContext(NonCancellable) {
                    val next = dao.pending().firstOrNull { it.state == DownloadState.Queued }
                    if (next != null) startIfRoom(next.id)
                }
            }
        }
        // The job is stored only after launch returns; startIfRoom holds concurrencyMutex across
        // both, so a concurrent slot check sees the new job once this line runs.
        activeJobs[item.id] = job
    }

    /** Pause a job: cancel and await its coroutine, then mark it paused. */
    fun pause(id: Long) {
        scope.launch {
            transitionMutex.withLock {
                // Removing under transitionMutex keeps pause and resume from interleaving; resume
                // cannot slip in between cancel and the Paused write.
                val job = activeJobs.remove(id)
                job?.cancel()
                // Waits for the coroutine to finish, so no late progress or state write lands
                // after Paused.
                job?.join()
                dao.updateState(id, DownloadState.Paused)
            }
        }
    }

    /** Resume a job that is not active: queue it again and start it if a slot is free. */
    fun resume(id: Long) {
        scope.launch {
            transitionMutex.withLock {
                // An id already in activeJobs is running; requeueing it would start a second copy.
                if (activeJobs.containsKey(id)) return@withLock
                dao.updateState(id, DownloadState.Queued)
                startIfRoom(id)
            }
        }
    }

    /** Cancel and delete the item and its partial file. */
    fun cancel(id: Long) {
        // Removed before the coroutine launches, so a resume arriving now finds no active entry
        // and can queue again; the item row is still deleted below.
        activeJobs.remove(id)?.cancel()
        scope.launch {
            val item = dao.byId(id) ?: return@launch
            item.destinationPath?.let { runCatching { File(it).delete() } }
            deleteMuxCacheFor(id)
            dao.deleteById(id)
        }
    }

    /**
     * Sweep all mux/HLS staging artifacts belonging to a single job. The mux
     * temp files are prefixed `$id-video.<ext>` / `$id-audio.<ext>` /
     * `$id-out.<ext>` in `cacheDir/muxstage/`, and HLS segment dirs live in
     * `cacheDir/hls-$id/`. Called from [cancel].
     */
    private fun deleteMuxCacheFor(id: Long) {
        val staging = File(context.cacheDir, "muxstage")
        if (staging.exists()) {
            staging.listFiles { f ->
                f.name.startsWith("$id-video.") ||
                f.name.startsWith("$id-audio.") ||
                f.name.startsWith("$id-out.")
            }?.forEach { runCatching { it.delete() } }
        }
        // Missing directory is not an error; deleteRecursively then reports success.
        runCatching { File(context.cacheDir, "hls-$id").deleteRecursively() }
    }

    /** Pause everything currently active. */
    fun pauseAll() { activeJobs.keys.toList().forEach { pause(it) } }

    /**
     * Run [block] inside the muxer mutex, so only one mux runs at a time,
     * and surface a "Muxing audio + video…" phase label while it runs.
     */
    private suspend fun <T> withMuxLock(id: Long, block: suspend () -> T): T =
        muxMutex.withLock {
            publishPhase(id, "Muxing audio + video…")
            block()
        }


    /** Re-queue every paused download and start it if there is room. */
    fun resumeAll() {
        scope.launch {
            val pending = dao.pending()
            // Only Paused rows are re-queued. Other pending states stay as they are.
            pending.filter { it.state == DownloadState.Paused }.forEach { d ->
                dao.updateState(d.id, DownloadState.Queued)
                startIfRoom(d.id)
            }
        }
    }

    fun retry(id: Long) {
        // Stop the current worker first.
        activeJobs.remove(id)?.cancel()
        scope.launch {
            // The row may already have been removed; if so the retry is silently dropped.
            val d = dao.byId(id) ?: return@launch
            // Delete partial/old file before retry.
            d.destinationPath?.let { runCatching { File(it).delete() } }
            // A totalBytes of -1 marks the size as unknown. destinationPath is cleared so the
            // worker picks a fresh file instead of appending to the deleted one.
            dao.update(
                d.copy(
                    state = DownloadState.Queued,
                    totalBytes = -1,
                    downloadedBytes = 0,
                    errorMessage = null,
                    destinationPath = null,
                    updatedAt = System.currentTimeMillis(),
                )
            )
            startIfRoom(id)
        }
    }

    fun remove(id: Long, deleteFile: Boolean) {
        // The worker is cancelled before the row is deleted, so a running job cannot write
        // progress into a row that no longer exists.
        activeJobs.remove(id)?.cancel()
        scope.launch {
            val d = dao.byId(id) ?: return@launch
            if (deleteFile) d.destinationPath?.let { runCatching { File(it).delete() } }
            // Clean up any mux cache files left for this download.
            deleteMuxCacheFor(id)
            dao.deleteById(id)
        }
    }

    /**
     * Rename the saved file on disk (best-effort) and update the DB row.
     */
    fun rename(id: Long, newName: String) {
        scope.launch {
            val d = dao.byId(id) ?: return@launch
            // Windows/FAT-reserved characters become "_" before trimming, so "a/b " becomes "a_b".
            // A name made only of spaces ends up blank and the call does nothing.
            val safe = newName.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
            if (safe.isBlank() || safe == d.fileName) return@launch

            var newPath: String? = null
            d.destinationPath?.let { oldPath ->
                val old = File(oldPath)
                if (old.exists()) {
                    val target = File(old.parentFile, safe)
                    // The rename never overwrites an existing file. If the target exists or
                    // renameTo fails, only fileName changes and destinationPath keeps the old
                    // path.
                    if (!target.exists() && old.renameTo(target)) {
                        newPath = target.absolutePath
                    }
                }
            }
            dao.update(
                d.copy(
                    fileName = safe,
                    destinationPath = newPath ?: d.destinationPath,
                    updatedAt = System.currentTimeMillis(),
                )
            )
        }
    }

    /** Delete every terminal row (Done). Files are NOT removed. */
    fun clearCompleted() { scope.launch { dao.deleteByState(DownloadState.Done) } }

    /** Delete every entry that ended in error, keeping all running / queued rows. */
    fun clearFailed() {
        scope.launch {
            val failed = dao.byState(DownloadState.Error)
            failed.forEach { item ->
                item.destinationPath?.let { runCatching { File(it).delete() } }
                deleteMuxCacheFor(item.id)
            }
            // The files go first and the rows after, because the paths and ids come only from
            // those rows.
            dao.deleteByState(DownloadState.Error)
        }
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
        val probe = probe(item.url, headersFor(item.id))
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
        emit(item, DownloadState.Running, total = expectedTotal)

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
                destinationPath = sink.displayPath,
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
            val vProbe = probe(item.url, headersFor(item.id))
            // Probe the audio side too, under a separate name hint.
            val aProbe = probe(audioUrl, headersFor(item.id))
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
                destinationPath = sink.displayPath,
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
            // v is the bytes written so far and a the expected size (running totals, not deltas).
            sum.set(v)
            val label = when {
                a <= 0L -> "Muxing video\u2026"
                v < total / 3 -> "Muxing video\u2026"
                v < total * 2 / 3 -> "Muxing audio\u2026"
                else -> "Finishing mux\u2026"
            }
            publishPhase(item.id, label)
            // Muxing fills the last tenth of the bar, after the downloads' 90 %.
            emitProgress(item.id, total, 0.9f + 0.1f * (sum.toFloat() / a).coerceIn(0f, 1f), 0L)
        }
        // Three-tier mux fallback: Mp4ParserMuxer → MediaMuxer → Media3 Transformer.
        val muxedOk = withMuxLock(item.id) {
            Mp4ParserMuxer.mux(videoFile, audioFile, out, onMuxedProgress)
        }
        val muxerOk = if (muxedOk) true else {
            LogRing.w("FameIdm.DLEngine", "Mp4ParserMuxer failed; trying raw MediaMuxer")
            runCatching { out.delete() }
            withMuxLock(item.id) {
                pairedMuxOnIo(videoFile, audioFile, out)
            }
        }
        val finalMuxerOk = if (muxerOk) true else {
            LogRing.w("FameIdm.DLEngine", "MediaMuxer failed; trying Media3 Transformer")
            runCatching { out.delete() }
            withMuxLock(item.id) {
                muxWithMedia3(videoFile, audioFile, out)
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
            fileName = finalFile.name, updatedAt = System.currentTimeMillis(), destinationPath = finalFile.absolutePath,
        ) ?: item.copy(fileName = finalFile.name, updatedAt = System.currentTimeMillis(), destinationPath = finalFile.absolutePath))
        dao.updateProgress(item.id, total, total)
        runCatching { videoFile.delete() }; runCatching { audioFile.delete() }
        dao.markDone(item.id, finalFile.absolutePath)
        publishSpeed(item.id, 0L)
        publishPhase(item.id, null)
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
                destinationPath = sink.displayPath,
            ),
        )
        emit(item, DownloadState.Running)

        val downloader = HlsDownloader(client, context.cacheDir)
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
                destinationPath = file.absolutePath,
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
                            // A 206 answer continues at the current offset; a 200 answer ignored the
                            // Range and carries the whole body, so it is written from byte 0.
                            if (resp.code == 200) { offset = 0; lastSpeedBytes = 0 }
                            raf.seek(offset)
                            val buf = ByteArray(CHUNK_BUFFER)
                            var n: Int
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

    private suspend fun multiConnectionScaled(
        item: DownloadItem,
        dst: File,
        total: Long,
        n: Int,
        scale: Double,
        base: Long,
        combinedTotal: Long,
    ) {
        // Ceiling division so n segments always cover total; e.g. total 10, n 3 gives segSize 4
        // and segments of 4, 4 and 2.
        val segSize = ((total + n - 1) / n)
        val progress = SegmentProgress.loadOrCreate(dst, n, total)
        // Preallocates the file to its final length so segments can seek and write at any offset;
        // an existing file of the right length is left alone so resumed bytes survive.
        if (total > 0 && (!dst.exists() || dst.length() != total)) {
            RandomAccessFile(dst, "rw").use { it.setLength(total) }
        }
        // Sums the per-segment counts restored from a previous run, so a fresh download starts at
        // 0.
        val initial = (0 until n).sumOf { progress.written(it) }
        val totalDone = AtomicLong(initial)
        val bpsValue = AtomicLong(0L)
        // Seeded with the resumed baseline so reported progress starts at
        // the bytes already on disk.
        val bytesDone = AtomicLong(initial)
        if (initial > 0) {
            LogRing.i("FameIdm.DLEngine",
                "resuming multi-connection into ${dst.name} from $initial / $total")
        }
        // Read once before workers start, so every worker sees the same phase snapshot.
        val phaseSnapshot = _livePhases.value[item.id]
        val activeWorkers = AtomicInteger(0)
        try {
            // coroutineScope waits for every segment worker and rethrows the first failure,
            // cancelling the rest.
            coroutineScope {
                multiConnectionSegments(n, segSize, total, progress, item, this@DownloadEngine,
                    activeWorkers, phaseSnapshot, dst, totalDone, bpsValue, bytesDone,
                    base, scale, combinedTotal)
            }
        } finally {
            // Final flush so a later resume sees the current segment counts.
            progress.persist()
        }
    }

    private fun String?.extOrDefault(fallback: String): String {
        return extensionFor(this) ?: fallback
    }

    private fun forceContainer(name: String, videoContentType: String?): String {
        val stem = name.substringBeforeLast('.', name)
        // Anything other than webm is forced to mp4, including a null content type.
        val ext = if (videoContentType?.lowercase() == "video/webm") "webm" else "mp4"
        return "$stem.$ext"
    }

    private suspend fun probe(url: String, fallbackName: String, headers: Map<String, String> = emptyMap()): Probe {
        return withContext(Dispatchers.IO) {
            val req = Request.Builder()
                .url(url)
                .method("GET", null)
                .headers(headers.toHeaders())
                .header("Range", "bytes=0-0")
                .build()
            client.newCall(req).execute().use { resp: Response ->
                parseProbe(resp, url)
            }
        }
    }

    internal fun parseProbe(resp: Response, url: String): Probe {
        var size = resp.headers["Content-Length"]?.toLongOrNull() ?: -1L
        resp.headers["Content-Range"]?.let { range ->
            // "bytes 0-0/12345" → 12345
            size = range.substringAfterLast('/').toLongOrNull() ?: -1L
        }
        val acceptsRanges =
            resp.headers["Accept-Ranges"]?.lowercase()?.contains("bytes") == true ||
                (resp.code == 206)
        val mime = resp.headers["Content-Type"]?.substringBefore(';')?.trim()
        val cd = resp.headers["Content-Disposition"]
        return Probe(
            size,
            acceptsRanges,
            mime,
            contentDispoFilename(cd),
            urlPathFilename(url),
        )
    }

    private fun contentDispoFilename(cd: String?): String? {
        if (cd.isNullOrBlank()) return null
        // filename*=UTF-8''<percent-encoded> or filename="x" or filename=x
        val regex = Regex("""filename\*?=(?:UTF-8'')?\"?([^\";]+)""", RegexOption.IGNORE_CASE)
        val m = regex.find(cd) ?: return null
        var name = m.groupValues[1].trim()
        try {
            // Percent-decoding also turns '+' into a space; if decoding throws, the raw captured
            // text is kept.
            name = URLDecoder.decode(name, "UTF-8")
        } catch (_: Throwable) {}
        return name
    }

    /** Last path segment of the URL, if it looks like a real file name. */
    private fun urlPathFilename(url: String): String? {
        val urlPath = url.substringBefore('?').substringAfterLast('/')
        // Requires a dot so bare path segments are rejected; "videoplayback" is excluded
        // explicitly.
        return urlPath.takeIf { it.isNotBlank() && it.contains('.') && !it.equals("videoplayback", ignoreCase = true) }
    }

    /**
     * Pick a filename that's actually usable on the filesystem.
     * Order of preference:
     *  1. Caller-supplied hint.
     *  2. `Content-Disposition: filename*=…` / `filename=…`.
     *  3. Last URL path segment (OK for static files).
     * After picking we strip path separators, replace illegal chars with
     * `_`, collapse duplicate whitespace, cap at 120 chars, and append an
     * extension matching the response Content-Type when the name doesn't
     * already end in a common extension.
     */
    private fun chooseFileName(
        preferred: String?,
        contentDispoName: String?,
        urlPathName: String?,
        contentType: String?,
    ): String {
        val rawCandidate = preferred
            ?: contentDispoName
            ?: urlPathName
            ?: "download"
        // Only the last path component is kept and leading dots are dropped, so the name cannot
        // climb directories or become hidden; e.g. "../a/.b.pdf" becomes "b.pdf".
        val cleaned = rawCandidate
            .trim()
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .trimStart('.')
            .trim()
            .replace(Regex("""[\\/:*?"<>|]"""), "_")
            .replace(Regex("""\s+"""), " ")
            .let { if (it.length > 120) it.substring(0, 120).trim() else it }

        val ext = extensionFor(contentType)
        val lower = cleaned.lowercase()
        // The mapped extension is appended only when the name lacks every common extension; e.g.
        // "report" with application/pdf becomes "report.pdf", but "clip.mp4" with application/pdf
        // is unchanged.
        return if (ext != null && COMMON_EXTS.none { lower.endsWith(".$it") }) {
            "$cleaned.$ext"
        } else {
            // A name that cleans down to blank falls back to "download"; on the append branch a
            // blank name yields just ".ext".
            cleaned.ifBlank { "download" }
        }
    }

    private fun extensionFor(contentType: String?): String? = when (contentType?.lowercase()) {
        "application/pdf" -> "pdf"
        "application/zip" -> "zip"
        "application/gzip" -> "gz"
        "application/x-tar" -> "tar"
        "application/x-7z-compressed" -> "7z"
        "application/x-rar-compressed" -> "rar"
        "video/mp4" -> "mp4"
        "video/webm" -> "webm"
        "video/x-matroska" -> "mkv"
        "video/quicktime" -> "mov"
        "video/3gpp" -> "3gp"
        "audio/mpeg", "audio/mp3" -> "mp3"
        "audio/x-m4a", "audio/mp4" -> "m4a"
        "audio/ogg" -> "ogg"
        "audio/aac" -> "aac"
        "audio/wav", "audio/x-wav" -> "wav"
        "audio/flac" -> "flac"
        "image/jpeg" -> "jpg"
        "image/png" -> "png"
        "image/webp" -> "webp"
        "image/gif" -> "gif"
        "text/plain" -> "txt"
        "application/vnd.apple.mpegurl", "application/x-mpegurl" -> "m3u8"
        "application/dash+xml" -> "mpd"
        else -> null
    }

    internal fun emit(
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
        val dir = destinationTreeUri?.let { treeDir(it) }
            ?: Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!dir.exists()) dir.mkdirs()
        return FileSink(File(dir, safe))
    }

    /**
     * The folder of the tree picked in Settings: a file:// tree, or a tree on the primary shared
     * storage ("primary:Movies"). Null for a tree elsewhere, which keeps the Download folder.
     */
    private fun treeDir(tree: Uri): File? =
        if (tree.scheme == "file") tree.path?.let(::File)
        else runCatching { DocumentsContract.getTreeDocumentId(tree) }.getOrNull()
            ?.takeIf { it.startsWith("primary:") }
            ?.let { File(Environment.getExternalStorageDirectory(), it.removePrefix("primary:")) }

    /** Writes [fraction] of [total] as the row's progress, e.g. while muxing. */
    internal fun emitProgress(id: Long, total: Long, fraction: Float, bps: Long) {
        publishSpeed(id, bps)
        scope.launch { dao.updateProgress(id, (total * fraction).toLong(), total) }
    }

    internal data class Probe(
        val totalBytes: Long,
        val acceptsRanges: Boolean,
        val contentType: String?,
        val contentDispoName: String?,
        val urlPathName: String?,
    )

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

    data class Progress(
        val id: Long,
        val fileName: String,
        val downloaded: Long,
        val total: Long,
        val state: DownloadState,
        val bytesPerSec: Long = 0L,
    )

    companion object {
        private const val TAG = "FameIdm.DLEngine"
        private const val CHUNK_BUFFER = 64 * 1024
        private const val MAX_RETRIES = 5

        /**
         * The engine keeps the Context handed in on first creation for the life of the process.
         */
        @Volatile private var INSTANCE: DownloadEngine? = null

        fun forContext(ctx: Context): DownloadEngine =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: DownloadEngine(ctx, AppDatabase.get(ctx).downloads()).also { INSTANCE = it }
            }

        /**
         * Returns the instance without creating one, so it is null until forContext has run once.
         */
        fun peek(): DownloadEngine? = INSTANCE
    }

}
