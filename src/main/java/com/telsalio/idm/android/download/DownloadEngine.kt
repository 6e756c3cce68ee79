package com.telsalio.idm.android.download

import android.content.Context
import android.net.Uri
import com.telsalio.idm.android.extractor.AudioPairing
import com.telsalio.idm.android.extractor.Extractor
import com.telsalio.idm.android.logs.LogRing
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.DownloadDao
import com.telsalio.idm.android.storage.DownloadItem
import com.telsalio.idm.android.storage.DownloadState
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient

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
    val bandwidthBucket = TokenBucket()

    // Concurrency settings; volatile so writes from other threads are visible
    // to the engine's IO scope without a Mutex.
    @Volatile var maxConcurrent: Int = 3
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
            .addInterceptor(com.telsalio.idm.android.download.BrowserHeaderInterceptor)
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
        "pptx",
    )

    init {
        // On construction, demote Running/Queued rows carried over from a
        // previous session to Paused. A fresh install with no rows is a no-op.
        scope.launch {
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
        // a changed value; a zero or negative speed removes the entry instead of showing 0.
        _liveSpeeds.value = _liveSpeeds.value.toMutableMap().apply {
            if (bps <= 0L) remove(id) else put(id, bps)
        }
    }

    internal fun publishPhase(id: Long, phase: String?) {
        // A null phase removes the item's entry, and a non-null phase replaces it.
        _livePhases.value = _livePhases.value.toMutableMap().apply {
            if (phase == null) remove(id) else put(id, phase)
        }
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
            com.telsalio.idm.android.download.smartDownloadTask(
                pageUrl = pageUrl,
                engine = this@DownloadEngine,
                preferredName = preferredName,
            )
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

    companion object {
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
