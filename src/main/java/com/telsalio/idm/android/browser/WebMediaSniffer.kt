package com.telsalio.idm.android.browser

import com.telsalio.idm.android.extractor.Extractor
import java.net.URI
import java.util.concurrent.ConcurrentHashMap

/**
 * Per-tab in-memory registry of [MediaCandidate]s collected from passive network
 * sniffing, extractor results and JS-injected DOM hits.
 *
 * Extractor hits are keyed by exact URL, network/JS hits by their
 * [MediaCandidate.dedupKey]. On a key collision, [priority] decides which candidate
 * is kept: extractor beats network beats JS injection.
 */
class WebMediaSniffer(val tabId: Long) {
    private val candidates = ConcurrentHashMap<String, MediaCandidate>()

    /** The page URL the current [candidates] were sniffed on. */
    @Volatile
    private var pageUrl: String = ""

    /** Last known page title, used as the base of each candidate's default name. */
    @Volatile
    private var pageTitle: String = ""

    /**
     * Order is source priority first, then height, bitrate and size descending; a missing value
     * counts as zero and sorts last within its source.
     */
    fun snapshot(): List<MediaCandidate> =
        candidates.values.toList()
            .sortedWith(
                compareByDescending<MediaCandidate> { it.source.priority() }
                    .thenByDescending { it.height ?: 0 }
                    .thenByDescending { it.abr ?: 0.0 }
                    .thenByDescending { it.filesize ?: 0L },
            )

    fun isEmpty(): Boolean = candidates.isEmpty()
    fun size(): Int = candidates.size

    /** Wipe all candidates and move to [newUrl]. */
    fun reset(newUrl: String) {
        candidates.clear()
        // Title is cleared so candidates from the next page are not named after the previous one.
        pageUrl = newUrl
        pageTitle = ""
    }

    /** Record the page title; blank titles are ignored. */
    fun setPageTitle(title: String) {
        // A blank title would otherwise wipe one already learned.
        if (title.isNotBlank()) pageTitle = title
    }

    /** Merge an extractor result against the current page. */
    fun feedExtractor(res: Extractor.Result) {
        // A blank or missing extractor title keeps the previously known title.
        pageTitle = res.title?.takeIf { it.isNotBlank() } ?: pageTitle
        for (fmt in res.formats) {
            val ext = fmt.ext ?: inferExtFromUrl(fmt.url)
            val kind = when {
                fmt.hasVideo && fmt.hasAudio -> MediaCandidate.Kind.VIDEO
                fmt.hasVideo -> MediaCandidate.Kind.VIDEO
                fmt.hasAudio -> MediaCandidate.Kind.AUDIO
                else -> MediaCandidate.Kind.UNKNOWN
            }
            // Parts join as, for example, "1080p · MP4 · 12.3 MB · no audio"; with no parts the
            // format's own label is used.
            val parts = mutableListOf<String>()
            if (fmt.height != null) parts += "${fmt.height}p"
            if (ext != null) parts += ext.uppercase()
            // Bitrate is only shown for audio-only formats and is truncated, so 127.9 shows as
            // "127 kbps".
            if (fmt.abr != null && kind == MediaCandidate.Kind.AUDIO) parts += "${fmt.abr.toInt()} kbps"
            if (fmt.filesize != null) parts += humanBytes(fmt.filesize)
            if (fmt.hasVideo && !fmt.hasAudio) parts += "no audio"
            val candidate = MediaCandidate(
                url = fmt.url,
                label = parts.joinToString(" · ").ifBlank { fmt.label },
                kind = kind,
                ext = ext,
                height = fmt.height,
                abr = fmt.abr,
                filesize = fmt.filesize,
                headers = fmt.httpHeaders,
                source = MediaCandidate.Source.EXTRACTOR,
                preferredName = (pageTitle.ifBlank { hostOf(fmt.url) } + tagForFormat(fmt)).take(120),
                vcodec = fmt.vcodec,
            )
            put(candidate)
        }
    }

    /** Merge a passively sniffed network response. */
    fun feedNetwork(url: String, mime: String?, headers: Map<String, String>) {
        // blob: URLs only resolve inside the page that created them, so they are dropped.
        if (url.startsWith("blob:", ignoreCase = true)) return
        val ext = inferExtFromUrl(url) ?: extFromMime(mime)
        val kind = kindFromExt(ext, mime)
        val label = buildString {
            if (ext != null) append(ext.uppercase())
            if (isNotEmpty()) append(" · ")
            append(hostOf(url))
        }
        put(MediaCandidate(url, label, kind, ext, source = MediaCandidate.Source.NETWORK, headers = headers,
            preferredName = pageTitle.ifBlank { hostOf(url) }.take(120)))
    }

    /**
     * Merge a media element reported by the injected page script. `kind` is the
     * element kind ("VIDEO", "AUDIO" or "SOURCE"); video-like kinds fall back to
     * [MediaCandidate.Kind.VIDEO] when the URL's extension says nothing.
     */
    fun feedJsFound(url: String, kind: String, headers: Map<String, String>) {
        // blob: URLs are dropped here as in feedNetwork.
        if (url.startsWith("blob:", ignoreCase = true)) return
        val ext = inferExtFromUrl(url)
        // A SOURCE element whose URL names an audio extension still resolves to AUDIO through
        // kindFromExt.
        val resolvedKind = when (kind.uppercase()) {
            "AUDIO" -> MediaCandidate.Kind.AUDIO
            "VIDEO", "SOURCE" -> kindFromExt(ext, null).takeIf { it != MediaCandidate.Kind.UNKNOWN }
                ?: MediaCandidate.Kind.VIDEO
            else -> kindFromExt(ext, null)
        }
        val label = buildString {
            if (ext != null) append(ext.uppercase())
            if (isNotEmpty()) append(" · ")
            append(hostOf(url))
        }.ifBlank { hostOf(url) }
        put(MediaCandidate(url, label, resolvedKind, ext, source = MediaCandidate.Source.JS_INJECT, headers = headers,
            preferredName = pageTitle.ifBlank { hostOf(url) }.take(120)))
    }

    /** Fan a parsed HLS master into one candidate per rendition. */
    fun feedHlsVariants(masterUrl: String, variants: List<HlsMasterProbe.Variant>, headers: Map<String, String>) {
        // One base title shared by every rendition of the same master.
        val baseTitle = pageTitle.ifBlank { hostOf(masterUrl) }
        for (v in variants) {
            val label = buildString {
                append(if (v.height != null) "${v.height}p" else "HLS")
                // Bandwidth is in bits per second, so 2,500,000 shows as "2500 kbps".
                if (v.bandwidth != null) append(" · ${v.bandwidth / 1000} kbps")
                append(" · ").append(hostOf(v.url))
            }
            put(
                MediaCandidate(
                    url = v.url,
                    label = label,
                    kind = MediaCandidate.Kind.PLAYLIST,
                    ext = "m3u8",
                    height = v.height,
                    source = MediaCandidate.Source.NETWORK,
                    headers = headers, // same headers as the master request
                    preferredName = (baseTitle + (v.height?.let { " (${it}p)" } ?: "")).take(120),
                ),
            )
        }
    }

    /**
     * Extractor hits are keyed by exact URL so every format survives even when sniffed URLs for
     * them would share a dedup key.
     */
    private fun put(c: MediaCandidate) {
        // Extractor hits key by exact URL, sniffed hits by their dedup key; on a
        // collision the candidate from the higher-priority source is kept.
        val key = if (c.source == MediaCandidate.Source.EXTRACTOR) c.url else c.dedupKey
        // compute runs atomically per key, so concurrent feeds from network and page-script
        // threads cannot both insert, and an equal-priority arrival never replaces the first one.
        candidates.compute(key) { _, existing ->
            if (existing == null) c
            else if (c.source.priority() > existing.source.priority()) c
            else existing
        }
    }
}

private fun MediaCandidate.Source.priority(): Int =
    when (this) {
        MediaCandidate.Source.EXTRACTOR -> 3
        MediaCandidate.Source.NETWORK -> 2
        MediaCandidate.Source.JS_INJECT -> 1
    }

private fun inferExtFromUrl(url: String): String? {
    // The query and fragment are cut first, so "a/v.mp4?x=1.2" yields "mp4" rather than "2".
    val path = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
    if (!path.contains('.')) return null
    // Only known media extensions count; "page.html" or "api.v2" return null.
    return path.substringAfterLast('.').lowercase().takeIf { it.length in 1..6 && it in setOf(
        "mp4", "m4a", "mp3", "webm", "mov", "m4v", "aac", "flac", "wav", "ogg", "opus",
        "ts", "m3u8", "mpd", "mkv", "avi", "flv", "3gp",
    ) }
}

private fun extFromMime(mime: String?): String? = when (mime?.lowercase()) {
    "video/mp4" -> "mp4"
    "video/webm" -> "webm"
    "video/quicktime" -> "mov"
    "video/x-matroska" -> "mkv"
    "audio/mp4", "audio/x-m4a" -> "m4a"
    "audio/mpeg", "audio/mp3" -> "mp3"
    "audio/aac" -> "aac"
    "audio/flac" -> "flac"
    "audio/ogg" -> "ogg"
    "audio/wav", "audio/x-wav" -> "wav"
    "application/x-mpegurl", "application/vnd.apple.mpegurl" -> "m3u8"
    "application/dash+xml" -> "mpd"
    else -> null
}

private fun kindFromExt(ext: String?, mime: String?): MediaCandidate.Kind = when {
    // Playlists are checked first so that m3u8 or mpd served with an audio or video MIME type
    // stays PLAYLIST.
    ext == "m3u8" || ext == "mpd" -> MediaCandidate.Kind.PLAYLIST
    ext in setOf("mp3", "m4a", "aac", "flac", "wav", "ogg", "opus") -> MediaCandidate.Kind.AUDIO
    // The MIME type is only consulted after the extension lists, so a known extension wins over
    // it.
    mime?.startsWith("audio/") == true -> MediaCandidate.Kind.AUDIO
    ext in setOf("mp4", "webm", "mov", "m4v", "ts", "mkv", "avi", "flv", "3gp") -> MediaCandidate.Kind.VIDEO
    mime?.startsWith("video/") == true -> MediaCandidate.Kind.VIDEO
    else -> MediaCandidate.Kind.UNKNOWN
}

/**
 * A URL that fails to parse, or has no host, falls back to its first 40 characters.
 */
private fun hostOf(url: String): String = runCatching { URI(url).host }.getOrNull() ?: url.take(40)

private fun tagForFormat(f: Extractor.Format): String = buildString {
    if (f.hasVideo && f.height != null) append(" (${f.height}p)")
    else if (f.hasAudio && !f.hasVideo) append(" (audio)")
}

private fun humanBytes(b: Long): String {
    if (b < 1024) return "$b B"
    val u = arrayOf("KB", "MB", "GB", "TB")
    // Example: 1,572,864 bytes divides to 1536 KB, then to 1.5 MB.
    var v = b / 1024.0; var i = 0
    // Values above 1024 TB stay in TB instead of running past the unit list.
    while (v >= 1024 && i < u.lastIndex) { v /= 1024; i++ }
    return "%.1f %s".format(v, u[i])
}
