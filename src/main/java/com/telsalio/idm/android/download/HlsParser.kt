/*
 * Turns the text of an HLS m3u8 playlist into either a list of variant streams or a list of media
 * segments with durations, byte ranges and init-segment references. parse checks the header and
 * hands the lines to parseMaster or parseMedia; each walks the trimmed, non-blank lines once,
 * using parseAttrs for attribute lists and resolve to make URIs absolute. pickBest then ranks the
 * variants of a parsed master playlist. No state is kept between calls.
 */
package com.telsalio.idm.android.download

import java.net.URI

/**
 * Minimal m3u8 parser (master + media playlists). Handles what we need to pick a
 * quality and enumerate segments. Not a general HLS client.
 */
object HlsParser {

    data class ByteRange(val length: Long, val offset: Long)

    data class Variant(
        val url: String,
        val bandwidth: Int? = null,
        val width: Int? = null,
        val height: Int? = null,
        val codecs: String? = null,
    )

    data class Segment(
        val url: String,
        val durationSec: Double,
        val byteRange: ByteRange? = null,
        /** Resolved init-segment (EXT-X-MAP) URL; set only on the first segment after each map tag. */
        val initSegmentUrl: String? = null,
        val initByteRange: ByteRange? = null,
    )

    sealed interface Playlist {
        data class Master(val variants: List<Variant>) : Playlist
        data class Media(
            val segments: List<Segment>,
            val targetDurationSec: Double,
            val isLive: Boolean,
            /** Container implied by the segment URL's extension (e.g. "m4s", "mp4", "ts"). */
            val containerExt: String?,
        ) : Playlist
    }

    fun parse(playlistUrl: String, body: String): Playlist {
        // Trimming also strips CR from CRLF bodies, and dropping blank lines lets the header check
        // pass even when blank lines precede #EXTM3U.
        val lines = body.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        require(lines.firstOrNull() == "#EXTM3U") { "not an m3u8 playlist (missing #EXTM3U header)" }

        // One STREAM-INF tag anywhere makes the whole body a master playlist, so any segment tags
        // in it are ignored.
        return if (lines.any { it.startsWith("#EXT-X-STREAM-INF") }) {
            parseMaster(playlistUrl, lines)
        } else {
            parseMedia(playlistUrl, lines)
        }
    }

    private fun parseMaster(playlistUrl: String, lines: List<String>): Playlist.Master {
        val variants = ArrayList<Variant>()
        var i = 0
        while (i < lines.size) {
            val line = lines[i]
            if (line.startsWith("#EXT-X-STREAM-INF")) {
                val attrs = parseAttrs(line.substringAfter(':', ""))
                // A value such as 1280x720 yields width 1280 and height 720; a malformed value
                // leaves either dimension null.
                val res = attrs["RESOLUTION"]?.split('x')
                var j = i + 1
                // Skips any tag lines between STREAM-INF and its URI; if no URI line follows, the
                // variant is dropped and scanning resumes on the next line.
                while (j < lines.size && lines[j].startsWith("#")) j++
                val uri = if (j < lines.size) lines[j] else null
                if (uri != null) {
                    variants.add(
                        Variant(
                            url = resolve(playlistUrl, uri),
                            bandwidth = attrs["BANDWIDTH"]?.toIntOrNull(),
                            width = res?.getOrNull(0)?.toIntOrNull(),
                            height = res?.getOrNull(1)?.toIntOrNull(),
                            codecs = attrs["CODECS"]?.trim('"'),
                        ),
                    )
                    // Jumps past the URI line so it is not scanned again.
                    i = j + 1
                    continue
                }
            }
            i++
        }
        return Playlist.Master(variants)
    }

    private fun parseMedia(playlistUrl: String, lines: List<String>): Playlist.Media {
        val segments = ArrayList<Segment>()
        var target = 0.0
        var vod = false
        var pendingDuration: Double? = null
        var pendingRange: ByteRange? = null
        // #EXT-X-MAP — attached only to the next segment that follows it.
        var mapUrl: String? = null
        var mapRange: ByteRange? = null
        var mapPending = false
        // -1 means no earlier sub-range, so a first BYTERANGE without an offset starts at 0.
        var lastEnd = -1L // end offset of previous sub-range, for implicit offsets

        for (line in lines) {
            when {
                line.startsWith("#EXT-X-TARGETDURATION") ->
                    target = line.substringAfter(':').toDoubleOrNull() ?: target

                line.startsWith("#EXT-X-ENDLIST") -> vod = true

                line.startsWith("#EXT-X-MAP") -> {
                    val attrs = parseAttrs(line.substringAfter(':', ""))
                    val uri = attrs["URI"]?.trim('"')
                    if (uri != null) {
                        mapUrl = resolve(playlistUrl, uri)
                        // Passing -1 makes a map range without an offset start at 0, and map
                        // ranges never move lastEnd.
                        mapRange = attrs["BYTERANGE"]?.trim('"')?.let { parseByteRange(it, -1L) }
                        mapPending = true
                    }
                }

                line.startsWith("#EXTINF") ->
                    pendingDuration = line.substringAfter(':').substringBefore(',').toDoubleOrNull()

                line.startsWith("#EXT-X-BYTERANGE") -> {
                    // A length that is not a number throws NumberFormatException out of parse.
                    // Example: "1000@500" then "200" gives offsets 500 and 1500.
                    val r = parseByteRange(line.substringAfter(':'), lastEnd)
                    pendingRange = r
                    if (r != null) lastEnd = r.offset + r.length
                }

                line.startsWith("#") -> Unit // other tags ignored

                else -> { // a segment URI line
                    // A URI line without a usable preceding EXTINF adds no segment, and the
                    // pending range and map carry over to the next segment that is added.
                    val dur = pendingDuration
                    if (dur != null) {
                        segments.add(
                            Segment(
                                url = resolve(playlistUrl, line),
                                durationSec = dur,
                                byteRange = pendingRange,
                                initSegmentUrl = if (mapPending) mapUrl else null,
                                initByteRange = if (mapPending) mapRange else null,
                            ),
                        )
                        // Clearing the flag attaches the init segment only to the first segment
                        // after each MAP tag; later segments get null until another MAP appears.
                        mapPending = false
                        pendingDuration = null
                        pendingRange = null
                    }
                }
            }
        }
        // isLive stays true unless ENDLIST was seen, and targetDurationSec stays 0.0 when no
        // TARGETDURATION parses.
        return Playlist.Media(
            segments = segments,
            targetDurationSec = target,
            isLive = !vod,
            containerExt = segments.firstOrNull()?.let { inferExt(it.url) },
        )
    }

    /** Pick the "best" master variant: highest bandwidth, tie-broken by height. */
    fun pickBest(master: Playlist.Master): Variant? =
        master.variants.maxWithOrNull(compareBy({ it.bandwidth ?: -1 }, { it.height ?: 0 }))

    /** Parse a comma-separated `KEY=value` attribute list; quoted values keep their quotes. */
    private fun parseAttrs(s: String): Map<String, String> {
        // Keys keep their order of first appearance; a repeated key keeps its later value.
        val out = LinkedHashMap<String, String>()
        var i = 0
        while (i < s.length) {
            val eq = s.indexOf('=', i)
            // Text after the last '=' is ignored, so a trailing key without a value is dropped.
            if (eq < 0) break
            val key = s.substring(i, eq).trim()
            i = eq + 1
            val value: String
            // Quoted values may hold commas, so CODECS="avc1,mp4a" stays whole with its quotes; an
            // unterminated quote ends parsing.
            if (i < s.length && s[i] == '"') {
                val end = s.indexOf('"', i + 1)
                if (end < 0) break
                value = s.substring(i, end + 1)
                i = end + 1
            } else {
                val end = s.indexOf(',', i)
                val end2 = if (end < 0) s.length else end
                value = s.substring(i, end2)
                i = end2
            }
            out[key] = value
            if (i < s.length && s[i] == ',') i++
        }
        return out
    }

    /** `length[@offset]`; missing offset continues from the previous sub-range end. */
    private fun parseByteRange(spec: String, prevEnd: Long): ByteRange {
        val parts = spec.trim().split('@')
        val length = parts[0].toLong()
        // An explicit offset always wins over the continued one.
        val offset = parts.getOrNull(1)?.toLong() ?: if (prevEnd >= 0) prevEnd else 0L
        return ByteRange(length, offset)
    }

    /** Resolve a possibly-relative reference against the playlist URL. */
    fun resolve(baseUrl: String, ref: String): String {
        if (ref.startsWith("http://", ignoreCase = true) || ref.startsWith("https://", ignoreCase = true)) {
            return ref
        }
        return try {
            val base = URI(baseUrl)
            base.resolve(ref).toString()
        } catch (_: Throwable) {
            // Fallback: absolute paths go onto scheme + host, others replace the last path segment.
            if (ref.startsWith("/")) {
                val schemeEnd = baseUrl.substringBefore("//") + "//"
                schemeEnd + baseUrl.substringAfter("//").substringBefore('/') + ref
            } else baseUrl.substringBeforeLast('/') + "/" + ref
        }
    }

    /** Guess a file extension from a URL path (query/fragment stripped). */
    private fun inferExt(url: String): String? {
        val path = url.substringBefore('?').substringBefore('#').substringAfterLast('/')
        if (!path.contains('.')) return null
        val ext = path.substringAfterLast('.').lowercase()
        // Extensions longer than six characters, or a name ending in a dot, give null.
        return ext.takeIf { it.length in 1..6 }
    }
}
