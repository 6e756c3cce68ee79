package com.telsalio.idm.android.download

import android.content.Context
import com.telsalio.idm.android.logs.LogRing
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.DownloadItem
import java.io.File
import java.io.FileNotFoundException
import java.io.RandomAccessFile
import java.net.URLDecoder
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import okhttp3.Headers.Companion.toHeaders
import okhttp3.Request
import okhttp3.Response

class DownloadEngine(
    private val context: Context,
    private val dao: DownloadDao,
    progressSink: ProgressSink? = null,
) {
    private val _livePhases = MutableStateFlow<Map<Long, String>>(emptyMap())

    /** Destination a single-stream transfer writes into. */
    private interface Sink {
        fun existingLength(): Long

        val displayPath: String

        @Throws(FileNotFoundException::class)
        fun openRw(): RandomAccessFile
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

    private fun String.extOrDefault(fallback: String): String {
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
            http.newCall(req).execute().use { resp: Response ->
                parseProbe(resp, url)
            }
        }
    }

    private fun parseProbe(resp: Response, url: String): Probe {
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

    private val COMMON_EXTS = setOf(
        "zip", "tar", "gz", "7z", "rar",
        "mp4", "mkv", "webm", "avi", "mov", "3gp", "flv", "ts",
        "mp3", "m4a", "ogg", "aac", "wav", "flac",
        "jpg", "jpeg", "png", "webp", "gif",
        "pdf", "txt", "csv", "json",
        "apk", "exe", "dmg", "iso",
    )

    companion object {
        @Volatile
        private var INSTANCE: DownloadEngine? = null

        fun forContext(ctx: Context): DownloadEngine {
            // Double-checked locking: the volatile read skips the lock once built, and the recheck
            // inside stops two threads creating two engines.
            INSTANCE?.let { return it }
            synchronized(this) {
                val cur = INSTANCE
                if (cur != null) return cur
                // Only the first caller's Context is kept for the life of the process.
                val made = DownloadEngine(ctx, AppDatabase.get(ctx).downloads())
                INSTANCE = made
                return made
            }
        }
        fun peek(): DownloadEngine? = INSTANCE
    }
}
