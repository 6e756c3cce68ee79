package com.telsalio.idm.android.browser

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Environment
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.speech.tts.TextToSpeech
import android.webkit.WebView
import com.telsalio.idm.android.logs.LogRing
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray

/**
 * Page-level actions for the browser.
 *
 * What lives here:
 *   - saveMhtml        — save the current WebView page as a web
 *                        archive (.mhtml).
 *   - print            — Android PrintManager.
 *   - listen           — TTS read-aloud of body innerText.
 *   - pickPopOut       — choose the media candidate to pop out.
 *   - translate        — open Google Translate's page-translate URL.
 *   - viewSource       — fetch the current page's outerHTML.
 *   - qrBitmap         — produce a QR-code Bitmap for a text.
 *   - copyUrlWithTitle — copy "Title - URL" to clipboard.
 */
object PageActions {

    // ── MHTML save ────────────────────────────────────────────────
    fun saveMhtml(webView: WebView, outFile: File, onSaved: (File?) -> Unit) {
        // A failure to start the save is reported through onSaved(null), the same path as a save
        // that yields no file.
        try {
            webView.saveWebArchive(outFile.absolutePath, false) { p ->
                onSaved(if (p != null) File(p) else null)
            }
        } catch (t: Throwable) {
            onSaved(null)
        }
    }

    /** Convenience: save into the public Downloads folder using the
     *  page title (sanitised) as the filename. */
    fun savePageToDownloads(webView: WebView, title: String, onSaved: (File?) -> Unit) {
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (!dir.exists()) dir.mkdirs()
        // Characters that filesystems reject are replaced with underscores, and the result is cut
        // to 80 characters; a blank title becomes "page".
        val safe = title.ifBlank { "page" }.replace(Regex("[\\\\/:*?\"<>|]"), "_").take(80)
        // An existing file with the same name is used as the target again.
        val out = File(dir, "$safe.mhtml")
        saveMhtml(webView, out, onSaved)
    }

    // ── Print ─────────────────────────────────────────────────────
    fun print(ctx: Context, webView: WebView, jobName: String) {
        // Without a PrintManager the call does nothing.
        val pm = ctx.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: return
        val adapter = webView.createPrintDocumentAdapter(jobName)
        pm.print(jobName, adapter, PrintAttributes.Builder().build())
    }

    // ── TTS read-aloud ────────────────────────────────────────────
    /**
     * Pull the visible body text out of the page and feed it to a
     * dedicated TextToSpeech instance. Returns the TTS instance so
     * the caller can stop or shut it down.
     *
     * Long pages are split into fixed-size chunks that are queued
     * one after another via TextToSpeech.QUEUE_ADD.
     */
    fun listen(ctx: Context, webView: WebView, lang: Locale = Locale.getDefault()): TextToSpeech {
        // The TTS instance is returned before its engine is ready; the page text is fetched and
        // queued once the engine reports it is initialised, so no speak call comes earlier.
        lateinit var tts: TextToSpeech
        tts = TextToSpeech(ctx) { status ->
            if (status != TextToSpeech.SUCCESS) return@TextToSpeech
            webView.evaluateJavascript("document.body.innerText") { raw ->
                // The result is a JSON string; decoding it undoes every escape in the page text.
                val text = JSONArray("[$raw]").opt(0) as? String ?: ""
                tts.language = lang
                // Chunk into 3500-char pieces.
                var i = 0
                // Each piece is queued with QUEUE_ADD so the pieces play in order. A 9000-char text
                // becomes three pieces: 3500, 3500 and 2000 characters.
                while (i < text.length) {
                    val end = (i + 3500).coerceAtMost(text.length)
                    tts.speak(text.substring(i, end), TextToSpeech.QUEUE_ADD, null, null)
                    i = end
                }
            }
        }
        return tts
    }

    // ── Pop out ────────────────────────────────────────────────────
    /**
     * Picks the candidate of [tab] to play in the popup. Uses the
     * captured candidates first; if they give nothing, rebuilds
     * candidates from the extractor's formats. Returns null if
     * there is nothing usable.
     */
    internal fun pickPopOutForTab(tab: TabModel): MediaCandidate? {
        // Captured candidates win whenever pickPopOut finds something in them; the rebuild from
        // extractor formats runs only when it returns null.
        pickPopOut(tab.candidates)?.let { return it }

        if (tab.extractorFormats.isEmpty()) return null

        // Rebuild candidates from the extractor's formats.
        val alVideoCandidates = ArrayList<MediaCandidate>()
        for (f in tab.extractorFormats) {
            // Formats without an extension are skipped entirely, even though pickPopOut would
            // accept an extractor candidate that has no extension.
            val ext = f.ext ?: continue
            val kind = when {
                f.hasVideo -> MediaCandidate.Kind.VIDEO
                f.hasAudio -> MediaCandidate.Kind.AUDIO
                else -> MediaCandidate.Kind.UNKNOWN
            }
            alVideoCandidates += MediaCandidate(
                url = f.url,
                label = f.label,
                kind = kind,
                ext = ext,
                height = f.height,
                abr = f.abr,
                filesize = f.filesize,
                headers = f.httpHeaders,
                source = MediaCandidate.Source.EXTRACTOR,
                preferredName = tab.extractorTitle ?: tab.title,
                vcodec = f.vcodec,
            )
        }
        LogRing.i(
            "FameIdm.PopOut",
            "pickPopOutForTab: candidates empty, rebuilt ${alVideoCandidates.size} from extractorFormats",
        )
        return pickPopOut(alVideoCandidates)
    }

    /** Heuristic picker over a list of candidates. */
    internal fun pickPopOut(candidates: List<MediaCandidate>): MediaCandidate? {
        val videoExts = setOf("mp4", "m4v", "mov", "webm", "mkv", "m3u8",
            "mpd", "flv", "3gp", "avi")
        fun isVideoUrl(c: MediaCandidate): Boolean {
            // A candidate must have kind VIDEO to count, because AUDIO and UNKNOWN are rejected
            // before the extension is checked.
            if (c.kind == MediaCandidate.Kind.AUDIO ||
                c.kind == MediaCandidate.Kind.UNKNOWN) return false
            // Without an extension only extractor candidates count as video.
            val ext = c.ext?.lowercase() ?: return c.source == MediaCandidate.Source.EXTRACTOR
            return ext in videoExts
        }

        // Extractor videos come first; captured (non-extractor) videos
        // are the fallback when the extractor gave none.
        val extractorVideos = candidates.filter {
            it.source == MediaCandidate.Source.EXTRACTOR && isVideoUrl(it)
        }
        // Only non-extractor candidates are filtered for segment-like URLs; extractor candidates
        // are never filtered this way.
        val directVideoFromB = candidates.filter {
            it.source != MediaCandidate.Source.EXTRACTOR && isVideoUrl(it)
        }.filter { c ->
            // Defensive: drop obvious segment-pattern URLs so we never
            // pop out an HLS sub-segment as a "video".
            val u = c.url.lowercase()
            !(u.contains("/seg-")     || u.contains("/chunk")    ||
              u.contains("/segment_") || u.contains("range="))
        }

        // Any extractor video suppresses all captured videos, even ones with a higher resolution.
        val pool = if (extractorVideos.isNotEmpty()) extractorVideos else directVideoFromB
        if (pool.isEmpty()) return null

        // Highest resolution wins (missing heights count as 0). On ties
        // prefer an extension that's a real video container, then
        // EXTRACTOR source.
        val best = pool.maxWithOrNull(
            compareBy<MediaCandidate>(
                { it.height ?: 0 },
                { c -> when ((c.ext ?: "").lowercase()) {
                    "m4v", "mp4", "mov" -> 4
                    "mkv", "webm"       -> 3
                    "m3u8", "mpd"       -> 2
                    else                -> 1
                }},
                { if (it.source == MediaCandidate.Source.EXTRACTOR) 1 else 0 },
            )
        ) ?: return null

        // If the pick is labelled as having no audio, pair it with the
        // highest-bitrate audio candidate from the same source.
        if (best.pairedAudio != null) return best
        val labelLower = best.label.lowercase()
        val looksAudioless = "no audio" in labelLower || "video only" in labelLower
        if (!looksAudioless) return best
        // Audio candidates are searched in the whole input list, not only in the video pool; a
        // missing bitrate ranks as 0.0.
        val pairedAudio = candidates.filter {
            it.source == best.source && it.kind == MediaCandidate.Kind.AUDIO
        }.maxByOrNull { it.abr ?: 0.0 } ?: return best
        return best.copy(pairedAudio = pairedAudio)
    }

    // ── Translate URL ─────────────────────────────────────────────
    /**
     * Open Google Translate's page-translate URL for [url] in an
     * external viewer, translating into [targetLang].
     */
    fun translate(ctx: Context, url: String, targetLang: String = "en") {
        // The whole page URL is form-encoded so its own query string stays inside the u parameter.
        // targetLang is inserted without encoding.
        val encoded = URLEncoder.encode(url, "UTF-8")
        val translated = "https://translate.google.com/translate?sl=auto&tl=$targetLang&u=$encoded"
        val intent = Intent(Intent.ACTION_VIEW,
            Uri.parse(translated))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        ctx.startActivity(intent)
    }

    // ── View source ───────────────────────────────────────────────
    /** Fetch the page's outerHTML and return it via callback. */
    fun viewSource(webView: WebView, onSource: (String) -> Unit) {
        webView.evaluateJavascript(
            "(function(){return document.documentElement.outerHTML;})();"
        ) { raw ->
            // A quoted result is a JSON-encoded string; decode it,
            // falling back to the raw value.
            if (raw == null || raw.length <= 2) { onSource(raw ?: ""); return@evaluateJavascript }
            if (raw.startsWith('"') && raw.endsWith('"')) {
                onSource(
                    try {
                        // Wrapping the quoted value in brackets lets JSONArray decode all JSON
                        // escapes in one step.
                        JSONArray("[$raw]").getString(0)
                    } catch (t: Throwable) { raw }
                )
            } else onSource(raw)
        }
    }

    // ── QR share ──────────────────────────────────────────────────
    /**
     * Render a QR Bitmap of `text`, at most [size] × [size]; each
     * module is drawn as a whole number of pixels.
     */
    fun qrBitmap(text: String, size: Int = 512): Bitmap {
        // The matrix width is assumed to be at most size; if it were larger, scale would be 0 and
        // Bitmap.createBitmap would throw on a zero width.
        val matrix = QrEncoder.encode(text)
        // Integer division keeps every module a whole number of pixels. For a 512 default and a
        // 29-module matrix, scale is 17 and the bitmap is 493 × 493, not 512.
        val scale = size / matrix.size
        val bmp = Bitmap.createBitmap(matrix.size * scale, matrix.size * scale,
            Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val fill = Paint().apply { color = Color.BLACK }
        val bg   = Paint().apply { color = Color.WHITE }
        // The white fill is drawn first so unset modules and any margin are white instead of
        // transparent.
        canvas.drawRect(0f, 0f, bmp.width.toFloat(), bmp.height.toFloat(), bg)
        for (y in 0 until matrix.size) for (x in 0 until matrix.size) {
            if (matrix[x, y]) {
                canvas.drawRect((x * scale).toFloat(), (y * scale).toFloat(),
                    ((x + 1) * scale).toFloat(), ((y + 1) * scale).toFloat(), fill)
            }
        }
        return bmp
    }

    // ── Copy URL + title ──────────────────────────────────────────
    fun copyUrlWithTitle(ctx: Context, title: String, url: String) {
        // A blank title copies only the URL, so the text never starts with " - ".
        val combined = if (title.isBlank()) url else "$title - $url"
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("link", combined))
    }
}
