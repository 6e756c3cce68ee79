/*
 * Turns intent commands into calls on a DownloadEngine and mirrors the engine's progress reports
 * into one foreground notification. Callers use the companion helpers to build intents whose
 * action and extras onStartCommand reads back, falling back to defaults for missing values.
 * onCreate must run first: it creates the notification channel, gets the engine, attaches the
 * progress listener and enters the foreground. The two enqueue helpers start the service with
 * startForegroundService, which Android only accepts if startForeground is then called, and
 * onCreate does that. Every progress report rebuilds the notification under the same id, so only
 * one notification is shown.
 */
package com.telsalio.idm.android.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.telsalio.idm.android.MainActivity
import com.telsalio.idm.android.R
import com.telsalio.idm.android.storage.DownloadItem
import com.telsalio.idm.android.storage.DownloadProtocol
import java.util.HashMap
import java.util.concurrent.atomic.AtomicReference

/**
 * Foreground service that runs the [DownloadEngine] and shows a persistent
 * progress notification.
 *
 * Commands arrive as intents built by the companion helper functions.
 */
class DownloadService : Service() {

    /**
     * Assigned in onCreate, which Android runs before onStartCommand and onDestroy, so those can
     * use it without a check.
     */
    private lateinit var engine: DownloadEngine
    /**
     * Latest progress snapshot from the engine listener; null until the first report arrives.
     */
    private val lastProgress = AtomicReference<DownloadEngine.Progress?>()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureNotificationChannel()
        engine = DownloadEngine.forContext(applicationContext)
        // Each report is stored, then rendered, so the notification shows whichever item reported
        // most recently.
        engine.progressSink.listener = { p ->
            lastProgress.set(p)
            updateNotification(p)
        }
        // Placeholder shown until the first progress report; the -1 progress becomes 0 in
        // buildNotification and the bar is indeterminate.
        startForeground(NOTIF_ID, buildNotification(getString(R.string.app_name), "Waiting...", -1, true))
    }

    /**
     * A null intent or a missing or unknown action does nothing. START_STICKY asks Android to
     * recreate the service after it is killed, and such a restart delivers a null intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        if (intent != null && action != null) {
            when (action) {
                ACTION_ENQUEUE -> {
                    val url = intent.getStringExtra(EXTRA_URL).orEmpty()
                    if (url.isNotBlank()) {
                        val preferred = intent.getStringExtra(EXTRA_PREFERRED_NAME).orEmpty()
                            .ifBlank { url.substringBefore('?').substringAfterLast('/').ifBlank { "download" } }
                        val headers = readHeaders(intent.getBundleExtra(EXTRA_HEADERS))
                        // A missing or unrecognised protocol name becomes PROGRESSIVE.
                        val protocol = readProtocol(intent.getStringExtra(EXTRA_PROTOCOL))
                        engine.enqueue(
                            DownloadItem(url = url, fileName = preferred, protocol = protocol),
                            headers = headers,
                        )
                    }
                }
                ACTION_ENQUEUE_PAIR -> {
                    val videoUrl = intent.getStringExtra(EXTRA_VIDEO_URL).orEmpty()
                    val audioUrl = intent.getStringExtra(EXTRA_AUDIO_URL).orEmpty()
                    // Both URLs must be non-blank, or the command is dropped. The name fallback
                    // here is just "download", with nothing taken from the URL.
                    if (videoUrl.isNotBlank() && audioUrl.isNotBlank()) {
                        val preferred = intent.getStringExtra(EXTRA_PREFERRED_NAME).orEmpty()
                            .ifBlank { "download" }
                        val headers = readHeaders(intent.getBundleExtra(EXTRA_HEADERS))
                        engine.enqueue(
                            DownloadItem(
                                url = videoUrl,
                                fileName = preferred,
                                // The audio track URL is carried in the audioUrl field.
                                audioUrl = audioUrl,
                            ),
                            headers = headers,
                        )
                    }
                }
                ACTION_SMART_DOWNLOAD -> {
                    val url = intent.getStringExtra(EXTRA_URL).orEmpty()
                    if (url.isNotBlank()) {
                        // The preferred name is passed as is and may be null, unlike the enqueue
                        // branches.
                        val preferred = intent.getStringExtra(EXTRA_PREFERRED_NAME)
                        engine.smartDownload(url, preferred)
                    }
                }
                ACTION_PAUSE_ALL -> engine.pauseAll()
                ACTION_RESUME_ALL -> engine.resumeAll()
                ACTION_CLEAR_COMPLETED -> engine.clearCompleted()
                ACTION_CLEAR_FAILED -> engine.clearFailed()
                // The file-deletion flag defaults to false when the extra is absent.
                ACTION_CLEAR_ALL -> engine.clearAll(intent.getBooleanExtra(EXTRA_DELETE_FILE, false))
                // A missing extra reaches setRate as 0L.
                ACTION_SET_BANDWIDTH -> engine.bandwidthBucket.setRate(intent.getLongExtra(EXTRA_BANDWIDTH, 0L))
                ACTION_SET_LIMITS -> {
                    // Non-positive or missing values leave each setting unchanged. For example,
                    // maxConcurrent=3 with connsPerFile=0 changes only the concurrency.
                    val maxConcurrent = intent.getIntExtra(EXTRA_MAX_CONCURRENT, -1)
                    if (maxConcurrent > 0) engine.maxConcurrent = maxConcurrent
                    val connsPerFile = intent.getIntExtra(EXTRA_CONNS_PER_FILE, -1)
                    if (connsPerFile > 0) engine.connectionsPerFile = connsPerFile
                }
                ACTION_REMOVE -> {
                    // A missing id reads as -1 and is ignored, and so is any id of 0 or below.
                    val id = intent.getLongExtra(EXTRA_ID, -1L)
                    if (id > 0) engine.remove(id, intent.getBooleanExtra(EXTRA_DELETE_FILE, false))
                }
                ACTION_RENAME -> {
                    val id = intent.getLongExtra(EXTRA_ID, -1L)
                    if (id > 0) {
                        val newName = intent.getStringExtra(EXTRA_NEW_NAME).orEmpty()
                        // A blank or missing new name is ignored.
                        if (newName.isNotBlank()) engine.rename(id, newName)
                    }
                }
                ACTION_PAUSE -> {
                    val id = intent.getLongExtra(EXTRA_ID, -1L)
                    if (id > 0) engine.pause(id)
                }
                ACTION_RESUME -> {
                    val id = intent.getLongExtra(EXTRA_ID, -1L)
                    if (id > 0) engine.resume(id)
                }
                ACTION_RETRY -> {
                    val id = intent.getLongExtra(EXTRA_ID, -1L)
                    if (id > 0) engine.retry(id)
                }
                ACTION_CANCEL -> {
                    val id = intent.getLongExtra(EXTRA_ID, -1L)
                    if (id > 0) engine.cancel(id)
                }
            }
        }
        return START_STICKY
    }

    override fun onDestroy() {
        // Shuts the engine down before the service's own teardown.
        engine.shutdown()
        super.onDestroy()
    }

    private fun updateNotification(p: DownloadEngine.Progress) {
        // Percent uses integer arithmetic. For example, 512 of 2048 bytes gives 25. An unknown
        // total (0 or less) yields -1, which selects an indeterminate bar below.
        val pct = if (p.total > 0) ((p.downloaded * 100) / p.total).toInt().coerceIn(0, 100) else -1
        val text = buildString {
            append(p.state.name)
            // Gives text such as "<state> · 1.5 MB / 3.0 MB", or just the downloaded amount when
            // the total is unknown.
            if (p.total > 0) append(" · ${humanBytes(p.downloaded)} / ${humanBytes(p.total)}")
            else if (p.downloaded > 0) append(" · ${humanBytes(p.downloaded)}")
        }
        // Reusing NOTIF_ID replaces the foreground notification instead of adding new ones.
        val notif = buildNotification(p.fileName, text, pct, pct < 0)
        // If the manager is unavailable, the update is silently skipped.
        getSystemService(NotificationManager::class.java)?.notify(NOTIF_ID, notif)
    }

    private fun buildNotification(
        title: String,
        text: String,
        progress: Int,
        indeterminate: Boolean,
    ): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
        // FLAG_IMMUTABLE is mandatory for PendingIntents on Android 12 and later.
        val open = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .setProgress(100, progress.coerceAtLeast(0), indeterminate)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun ensureNotificationChannel() {
        val mgr = getSystemService(NotificationManager::class.java)
        // Created only when absent, so repeated onCreate calls keep any existing channel.
        // IMPORTANCE_LOW posts without sound.
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.notif_channel_name),
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = getString(R.string.notif_channel_desc)
                    setShowBadge(false)
                }
            )
        }
    }

    /**
     * Values below 1024, including negatives, print as raw bytes. Otherwise the value is divided
     * by 1024 until it is under 1024 or reaches TB. For example, 1536 gives "1.5 KB" and 5,000,000
     * gives "4.8 MB". The format uses the default locale, so the decimal separator can be a comma.
     */
    private fun humanBytes(b: Long): String {
        if (b < 1024) return "$b B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var size = b / 1024.0
        var idx = 0
        // The idx bound stops at TB, so larger values print as thousands of TB.
        while (size >= 1024 && idx < units.lastIndex) { size /= 1024.0; idx++ }
        return "%.1f %s".format(size, units[idx])
    }

    companion object {
        /**
         * The channel id and notification id are shared by onCreate, updateNotification and
         * ensureNotificationChannel. The action and extra strings below are the contract between
         * the helpers and onStartCommand.
         */
        const val CHANNEL_ID = "downloads"
        const val NOTIF_ID = 1001
        const val ACTION_ENQUEUE = "com.telsalio.idm.android.ENQUEUE"
        const val ACTION_PAUSE = "com.telsalio.idm.android.PAUSE"
        const val ACTION_RESUME = "com.telsalio.idm.android.RESUME"
        const val ACTION_CANCEL = "com.telsalio.idm.android.CANCEL"
        const val ACTION_RETRY = "com.telsalio.idm.android.RETRY"
        const val ACTION_CLEAR_COMPLETED = "com.telsalio.idm.android.CLEAR_COMPLETED"
        const val ACTION_CLEAR_FAILED = "com.telsalio.idm.android.CLEAR_FAILED"
        const val ACTION_PAUSE_ALL = "com.telsalio.idm.android.PAUSE_ALL"
        const val ACTION_RESUME_ALL = "com.telsalio.idm.android.RESUME_ALL"
        const val ACTION_REMOVE = "com.telsalio.idm.android.REMOVE"
        const val ACTION_RENAME = "com.telsalio.idm.android.RENAME"
        const val ACTION_ENQUEUE_PAIR = "com.telsalio.idm.android.ENQUEUE_PAIR"
        const val ACTION_SMART_DOWNLOAD = "com.telsalio.idm.android.SMART_DOWNLOAD"
        const val ACTION_SET_BANDWIDTH = "com.telsalio.idm.android.SET_BANDWIDTH"
        const val ACTION_SET_LIMITS = "com.telsalio.idm.android.SET_LIMITS"
        const val ACTION_CLEAR_ALL = "com.telsalio.idm.android.CLEAR_ALL"
        const val EXTRA_URL = "url"
        const val EXTRA_PREFERRED_NAME = "preferred_name"
        const val EXTRA_ID = "id"
        const val EXTRA_NEW_NAME = "new_name"
        const val EXTRA_VIDEO_URL = "video_url"
        const val EXTRA_AUDIO_URL = "audio_url"
        const val EXTRA_BANDWIDTH = "bandwidth_bps"
        const val EXTRA_MAX_CONCURRENT = "max_concurrent"
        const val EXTRA_CONNS_PER_FILE = "conns_per_file"
        const val EXTRA_DELETE_FILE = "delete_file"
        const val EXTRA_HEADERS = "headers"
        const val EXTRA_PROTOCOL = "protocol"

        /** Pull the captured-headers Bundle out of an incoming intent. */
        private fun readHeaders(b: Bundle?): Map<String, String> {
            // A null bundle means no headers were attached. headersBundle sends none for an empty
            // map.
            if (b == null) return emptyMap()
            val out = HashMap<String, String>(b.size())
            for (k in b.keySet()) {
                // Non-string values come back null from getString and are skipped, so only string
                // headers survive.
                val v = b.getString(k) ?: continue
                out[k] = v
            }
            return out
        }

        private fun readProtocol(name: String?): DownloadProtocol {
            // valueOf throws for unknown names. runCatching turns that into null, which falls
            // through to PROGRESSIVE.
            return name?.let { runCatching { DownloadProtocol.valueOf(it) }.getOrNull() }
                ?: DownloadProtocol.PROGRESSIVE
        }

        /** Serialise a `Map<String,String>` header set into a [Bundle] for transit. */
        private fun headersBundle(headers: Map<String, String>): Bundle? {
            // An empty map produces no extra, which readHeaders reads back as an empty map.
            if (headers.isEmpty()) return null
            return Bundle().apply { headers.forEach { (k, v) -> putString(k, v) } }
        }

        /** Starts the service with an enqueue command. */
        fun enqueue(
            context: Context,
            url: String,
            preferredName: String? = null,
            headers: Map<String, String> = emptyMap(),
            protocol: DownloadProtocol =
                DownloadProtocol.PROGRESSIVE,
        ) {
            val i = Intent(context, DownloadService::class.java).apply {
                action = ACTION_ENQUEUE
                putExtra(EXTRA_URL, url)
                // Blank names are left out so the receiver derives a name from the URL.
                if (!preferredName.isNullOrBlank()) putExtra(EXTRA_PREFERRED_NAME, preferredName)
                headersBundle(headers)?.let { putExtra(EXTRA_HEADERS, it) }
                // PROGRESSIVE is left out because the receiver defaults to it anyway.
                if (protocol != DownloadProtocol.PROGRESSIVE) {
                    putExtra(EXTRA_PROTOCOL, protocol.name)
                }
            }
            // Foreground start is used because this command may be what launches the service;
            // onCreate then calls startForeground.
            context.startForegroundService(i)
        }

        /**
         * Enqueue a video + audio track pair.
         */
        fun enqueuePair(
            context: Context,
            videoUrl: String,
            audioUrl: String,
            preferredName: String? = null,
            headers: Map<String, String> = emptyMap(),
        ) {
            val i = Intent(context, DownloadService::class.java).apply {
                action = ACTION_ENQUEUE_PAIR
                putExtra(EXTRA_VIDEO_URL, videoUrl)
                putExtra(EXTRA_AUDIO_URL, audioUrl)
                if (!preferredName.isNullOrBlank()) putExtra(EXTRA_PREFERRED_NAME, preferredName)
                headersBundle(headers)?.let { putExtra(EXTRA_HEADERS, it) }
            }
            // Starts the service in the same foreground mode as enqueue.
            context.startForegroundService(i)
        }

        /**
         * Generic per-item command for the id-based actions (pause, resume, retry, cancel). The
         * action string is not checked here, and unknown actions are ignored on receipt.
         */
        fun control(context: Context, action: String, id: Long) {
            val i = Intent(context, DownloadService::class.java).apply {
                this.action = action
                putExtra(EXTRA_ID, id)
            }
            // Uses a plain startService, unlike the enqueue helpers.
            context.startService(i)
        }

        fun pauseAllControl(context: Context) {
            val i = Intent(context, DownloadService::class.java).apply { action = ACTION_PAUSE_ALL }
            context.startService(i)
        }

        fun resumeAllControl(context: Context) {
            val i = Intent(context, DownloadService::class.java).apply { action = ACTION_RESUME_ALL }
            context.startService(i)
        }

        fun remove(context: Context, id: Long, deleteFile: Boolean) {
            val i = Intent(context, DownloadService::class.java).apply {
                action = ACTION_REMOVE
                putExtra(EXTRA_ID, id)
                // The receiver treats a missing flag as false, but it is always sent here.
                putExtra(EXTRA_DELETE_FILE, deleteFile)
            }
            context.startService(i)
        }

        fun renameItem(context: Context, id: Long, newName: String) {
            val i = Intent(context, DownloadService::class.java).apply {
                action = ACTION_RENAME
                putExtra(EXTRA_ID, id)
                // A blank name still travels but is ignored by the receiver.
                putExtra(EXTRA_NEW_NAME, newName)
            }
            context.startService(i)
        }

        fun clearCompleted(context: Context) {
            val i = Intent(context, DownloadService::class.java).apply { action = ACTION_CLEAR_COMPLETED }
            context.startService(i)
        }

        fun clearFailed(context: Context) {
            val i = Intent(context, DownloadService::class.java).apply { action = ACTION_CLEAR_FAILED }
            context.startService(i)
        }

        /** Wipe every download from the list; [deleteFiles] is passed on to
         *  the engine. */
        fun clearAll(context: Context, deleteFiles: Boolean) {
            val i = Intent(context, DownloadService::class.java).apply {
                action = ACTION_CLEAR_ALL
                // Goes to the engine's clearAll as its file-deletion argument.
                putExtra(EXTRA_DELETE_FILE, deleteFiles)
            }
            context.startService(i)
        }

        /** Fire-and-forget bandwidth update. */
        fun applyBandwidth(context: Context, bps: Long) {
            val i = Intent(context, DownloadService::class.java).apply {
                action = ACTION_SET_BANDWIDTH
                // Sent unchecked; the bandwidth bucket interprets the value.
                putExtra(EXTRA_BANDWIDTH, bps)
            }
            context.startService(i)
        }

        /** Push concurrency + segmentation knobs to the running service.
         *  Pass 0 (or negative) for [maxConcurrent] / [connsPerFile]
         *  to leave that knob unchanged. */
        fun applyLimits(context: Context, maxConcurrent: Int, connsPerFile: Int) {
            val i = Intent(context, DownloadService::class.java).apply {
                action = ACTION_SET_LIMITS
                // Both values are always sent, and the receiver skips whichever is not positive.
                putExtra(EXTRA_MAX_CONCURRENT, maxConcurrent)
                putExtra(EXTRA_CONNS_PER_FILE, connsPerFile)
            }
            context.startService(i)
        }
    }
}
