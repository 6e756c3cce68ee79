package com.telsalio.idm.android.download

import android.content.Context
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.DownloadDao
import com.telsalio.idm.android.storage.DownloadState
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadEngine(
    private val context: Context,
    private val dao: DownloadDao,
    progressSink: ProgressSink? = null
) {

    companion object {
        @Volatile private var INSTANCE: DownloadEngine? = null
        fun forContext(ctx: Context): DownloadEngine {
            // Unlocked fast path; @Volatile makes a published engine visible to every thread.
            INSTANCE?.let { return it }
            synchronized(this) {
                // Checked again under the lock so two first callers never build two engines.
                INSTANCE?.let { return it }
                val engine = DownloadEngine(ctx, AppDatabase.get(ctx).downloads())
                INSTANCE = engine
                return engine
            }
        }
        fun peek(): DownloadEngine? = INSTANCE
    }

    /**
     * SupervisorJob keeps one failed download from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val activeJobs = ConcurrentHashMap<Long, Job>()
    private val transitionMutex = Mutex()
    private val muxMutex = Mutex()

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

}
