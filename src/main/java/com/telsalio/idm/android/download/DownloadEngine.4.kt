package com.telsalio.idm.android.download

import android.content.Context
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.DownloadDao
import com.telsalio.idm.android.storage.DownloadItem
import com.telsalio.idm.android.storage.DownloadState
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DownloadEngine(
    private val context: Context,
    private val dao: DownloadDao,
    private val progressSink: ProgressSink = ProgressSink.None,
) {

    /** Running worker jobs, keyed by download id. */
    private val activeJobs = ConcurrentHashMap<Long, Job>()
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope and every other operation.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    companion object {
        @Volatile private var instance: DownloadEngine? = null

        fun forContext(ctx: Context): DownloadEngine {
            // Double-checked locking on the volatile field builds a single engine per process.
            // Later callers get it whatever context they pass.
            return instance ?: synchronized(this) {
                instance ?: DownloadEngine(ctx, AppDatabase.get(ctx).downloads()).also { instance = it }
            }
        }

        /**
         * Live engine instance, or null if no caller has triggered [forContext].
         */
        fun peek(): DownloadEngine? = instance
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

}
