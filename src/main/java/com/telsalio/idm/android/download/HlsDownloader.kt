/*
 * Fetches an HLS stream over the given OkHttp client and joins it into one local file, reporting
 * progress after each segment. download resolves a master playlist to one media playlist, then
 * fetch and write pass each segment's bytes through in order while keeping a running byte total.
 */
package com.telsalio.idm.android.download

import java.io.File
import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads an HLS playlist into one file: a master playlist's best variant, then its init
 * segment (EXT-X-MAP) and media segments in order, each fetched with the item's headers and
 * appended to `cacheDir/hls-<id>/`.
 */
class HlsDownloader(private val client: OkHttpClient, private val cacheDir: File) {
    fun interface ProgressCallback {
        fun onProgress(bytes: Long, segment: Int, segments: Int)
    }

    /** [remuxed] is true when the joined file is already MP4 (fragmented MP4 segments). */
    data class Result(val outputFile: File, val totalBytes: Long, val segmentCount: Int, val remuxed: Boolean)

    suspend fun download(
        url: String,
        headers: Map<String, String>,
        id: Long,
        cb: ProgressCallback,
    ): Result = withContext(Dispatchers.IO) {
        var playlistUrl = url
        var playlist = HlsParser.parse(playlistUrl, fetch(playlistUrl, headers, null).decodeToString())
        if (playlist is HlsParser.Playlist.Master) {
            // Only one level of master is followed; a variant that is itself a master fails the
            // cast below with ClassCastException.
            playlistUrl = HlsParser.pickBest(playlist)?.url ?: throw IOException("HLS master has no variants")
            playlist = HlsParser.parse(playlistUrl, fetch(playlistUrl, headers, null).decodeToString())
        }
        val media = playlist as HlsParser.Playlist.Media
        if (media.segments.isEmpty()) throw IOException("HLS playlist has no segments")
        /**
         * A single segment with an init URL is enough to name the file out.mp4 and mark the result
         * remuxed.
         */
        val fmp4 = media.segments.any { it.initSegmentUrl != null }
        val out = File(File(cacheDir, "hls-$id").apply { mkdirs() }, if (fmp4) "out.mp4" else "out.ts")
        var bytes = 0L
        out.outputStream().buffered().use { os ->
            media.segments.forEachIndexed { i, seg ->
                ensureActive()
                // The init segment is written before each segment that names one, and its bytes
                // count toward the total.
                seg.initSegmentUrl?.let { bytes += write(os, fetch(it, headers, seg.initByteRange)) }
                bytes += write(os, fetch(seg.url, headers, seg.byteRange))
                // For example, after the third of ten segments this reports the bytes so far, 3
                // and 10.
                cb.onProgress(bytes, i + 1, media.segments.size)
            }
        }
        Result(out, bytes, media.segments.size, remuxed = fmp4)
    }

    private fun write(os: OutputStream, data: ByteArray): Long {
        os.write(data)
        return data.size.toLong()
    }

    private fun fetch(url: String, headers: Map<String, String>, range: HlsParser.ByteRange?): ByteArray {
        val req = Request.Builder().url(url).attachExtractorHeaders(headers)
        // The HTTP range end is inclusive: offset 100 with length 50 asks for bytes=100-149.
        range?.let { req.header("Range", "bytes=${it.offset}-${it.offset + it.length - 1}") }
        client.newCall(req.build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HLS HTTP ${resp.code} for $url")
            return resp.body?.bytes() ?: throw IOException("empty HLS body")
        }
    }
}
