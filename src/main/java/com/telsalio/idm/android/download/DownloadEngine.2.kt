package com.telsalio.idm.android.download

import android.content.Context
import com.telsalio.idm.android.extractor.Extractor
import com.telsalio.idm.android.logs.LogRing
import com.telsalio.idm.android.storage.DownloadDao
import com.telsalio.idm.android.storage.DownloadItem
import com.telsalio.idm.android.storage.DownloadState
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadEngine private constructor(context: Context) {
    lateinit var dao: DownloadDao
    lateinit var scope: CoroutineScope
    private val activeJobs = ConcurrentHashMap<Long, Job>()
    private val concurrencyMutex = Mutex()
    @Volatile private var maxConcurrent = Prefs.DEFAULT_MAX_PARALLEL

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
                // Promote next queued item.
                val next = dao.pending().firstOrNull { it.state == DownloadState.Queued }
                if (next != null) startIfRoom(next.id)
            }
        }
        // The job is stored only after launch returns; startIfRoom holds concurrencyMutex across
        // both, so a concurrent slot check sees the new job once this line runs.
        activeJobs[item.id] = job
    }

    companion object {
        @Volatile private var INSTANCE: DownloadEngine? = null

        fun get(context: Context): DownloadEngine =
            INSTANCE ?: synchronized(this) {
                // The second check inside the lock stops two threads that both saw null from
                // building two engines.
                INSTANCE ?: DownloadEngine(context.applicationContext).also { INSTANCE = it }
            }
    }
}
