/*
 * Starts an embedded Python runtime through Chaquopy, calls the extract function of the bundled
 * fame_extract module with a URL and cookie header, and turns the returned JSON text into Kotlin
 * values. extract assumes init has already run, because it fetches the Python instance without
 * starting it. extract does the call on the IO dispatcher and throws ExtractorError when the JSON
 * has an "error" key. Otherwise it hands the object to parse, which builds the Result and its
 * Format list. Format.label builds a display string and uses humanBytes for file sizes.
 */
package com.telsalio.idm.android.extractor

import android.content.Context
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs the bundled Python module fame_extract via Chaquopy and exposes its JSON result
 * as Kotlin types.
 */
object Extractor {

    /**
     * Calling this again after the runtime is up does nothing, because of the isStarted check.
     */
    fun init(context: Context) {
        if (!Python.isStarted()) {
            Python.start(AndroidPlatform(context))
        }
    }

    data class Format(
        val formatId: String?,
        val ext: String?,
        val vcodec: String?,
        val acodec: String?,
        val height: Int?,
        val width: Int?,
        val fps: Double?,
        val abr: Double?,
        val tbr: Double?,
        val filesize: Long?,
        val url: String,
        val protocol: String?,
        val formatNote: String?,
        val hasVideo: Boolean = false,
        val hasAudio: Boolean = false,
        val httpHeaders: Map<String, String> = emptyMap(),
    ) {
        val isComplete: Boolean get() = hasVideo && hasAudio
        val isVideo: Boolean get() = hasVideo
        /**
         * Formats with both tracks count as complete and as video, but never as audio.
         */
        val isAudio: Boolean get() = hasAudio && !hasVideo

        val label: String
            get() {
                val parts = StringBuilder()
                // For example, a video-only entry with height 720, ext mp4 and filesize 5242880
                // yields "720p · MP4 · 5.0 MB · no audio".
                if (isComplete && height != null) parts.append("${height}p")
                else if (hasVideo && height != null) parts.append("${height}p")
                else if (hasVideo) parts.append("Video")
                else if (hasAudio) parts.append("Audio")
                else parts.append(ext ?: "stream")
                ext?.let { parts.append(" · ${it.uppercase()}") }
                // Kbps appears only for audio-only formats, and abr is truncated, so 128.7 shows
                // as "128 kbps".
                if (isAudio && abr != null) parts.append(" · ${abr.toInt()} kbps")
                filesize?.let { parts.append(" · ${humanBytes(it)}") }
                if (hasVideo && !hasAudio) parts.append(" · no audio")
                return parts.toString()
            }
    }

    data class Result(
        val title: String,
        val thumbnail: String?,
        val duration: Int?,
        val uploader: String?,
        val formats: List<Format>,
    )

    class ExtractorError(msg: String) : RuntimeException(msg)

    suspend fun extract(url: String, cookieHeader: String = ""): Result = withContext(Dispatchers.IO) {
        val py = Python.getInstance().getModule("fame_extract")
        val raw = py.callAttr("extract", url, cookieHeader).toString()
        val j = JSONObject(raw)
        if (j.has("error")) throw ExtractorError(j.getString("error"))
        parse(j)
    }

    internal fun parse(j: JSONObject): Result {
        val formats = mutableListOf<Format>()
        val arr = j.optJSONArray("formats") ?: JSONArray()
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val fmtUrl = o.optString("url", "")
            // Entries without a usable url are skipped, so formats can be shorter than the JSON
            // array.
            if (fmtUrl.isBlank()) continue
            // Per-format http_headers, kept on each Format; blank keys or values are dropped.
            val headersObj = o.optJSONObject("http_headers")
            val httpHeaders: Map<String, String> = if (headersObj != null) {
                buildMap {
                    val keys = headersObj.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        val v = headersObj.optString(k)
                        if (k.isNotBlank() && v.isNotBlank()) put(k, v)
                    }
                }
            } else emptyMap()
            // The has/isNull guards keep absent or JSON-null numbers as null instead of the 0 that
            // optInt, optDouble or optLong would return.
            formats += Format(
                formatId = o.text("format_id"),
                ext = o.text("ext"),
                vcodec = o.text("vcodec"),
                acodec = o.text("acodec"),
                height = o.takeIf { it.has("height") && !it.isNull("height") }?.optInt("height"),
                width = o.takeIf { it.has("width") && !it.isNull("width") }?.optInt("width"),
                fps = o.takeIf { it.has("fps") && !it.isNull("fps") }?.optDouble("fps"),
                abr = o.takeIf { it.has("abr") && !it.isNull("abr") }?.optDouble("abr"),
                tbr = o.takeIf { it.has("tbr") && !it.isNull("tbr") }?.optDouble("tbr"),
                filesize = o.takeIf { it.has("filesize") && !it.isNull("filesize") }?.optLong("filesize"),
                url = fmtUrl,
                protocol = o.text("protocol"),
                formatNote = o.text("format_note"),
                hasVideo = o.optBoolean("has_video", false),
                hasAudio = o.optBoolean("has_audio", false),
                httpHeaders = httpHeaders,
            )
        }
        // isNull is true for both a missing key and JSON null, so either gives "download". An
        // empty string title is kept as it is.
        return Result(
            title = if (j.isNull("title")) "download" else j.optString("title"),
            thumbnail = j.text("thumbnail"),
            duration = j.takeIf { it.has("duration") && !it.isNull("duration") }?.optInt("duration"),
            uploader = j.text("uploader"),
            formats = formats,
        )
    }

    /** A string field, or null when it is missing, JSON null or blank. */
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).ifBlank { null }

    internal fun humanBytes(b: Long): String {
        // Values under 1024 stay in whole bytes, for example "512 B".
        if (b < 1024) return "$b B"
        val units = arrayOf("KB", "MB", "GB", "TB")
        var v = b.toDouble() / 1024
        var i = 0
        // Each pass divides by 1024 once more, and the loop stops at TB so larger sizes stay in
        // TB; 1536 gives "1.5 KB".
        while (v >= 1024 && i < units.lastIndex) { v /= 1024; i++ }
        // String.format uses the default locale, so the decimal separator can be a comma.
        return "%.1f %s".format(v, units[i])
    }
}
