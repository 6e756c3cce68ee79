/*
 * Combines the video track of one file with the audio track of another into a single output file.
 * mux opens an extractor per input, picks the first track whose MIME starts with "video/" or
 * "audio/", and registers both formats with the muxer before starting it. copyTracksInterleaved
 * then pulls samples through readNext and writes them in timestamp order until both inputs run
 * out. On any failure the output is deleted and false is returned, and the extractors and muxer
 * are released in finally.
 */
package com.telsalio.idm.android.download

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import com.telsalio.idm.android.logs.LogRing
import java.io.File
import java.nio.ByteBuffer

/**
 * Pure-Android muxing of separate audio + video streams into a single container
 * via [MediaExtractor] (demux) and [MediaMuxer] (mux). No external binaries.
 *
 * The output container is WEBM when the video file has a `.webm` extension,
 * otherwise MP4.
 */
internal object Muxer {

    private const val TAG = "FameIdm.Muxer"

    /** Merge [videoFile] + [audioFile] into [outputFile]. */
    fun mux(videoFile: File, audioFile: File, outputFile: File): Boolean {
        var vExtractor: MediaExtractor? = null
        var aExtractor: MediaExtractor? = null
        var muxer: MediaMuxer? = null
        try {
            vExtractor = MediaExtractor().apply { setDataSource(videoFile.absolutePath) }
            aExtractor = MediaExtractor().apply { setDataSource(audioFile.absolutePath) }

            val videoTrack = findTrack(vExtractor, "video/")
                ?: throw IllegalStateException("no video track in ${videoFile.name}; tracks=${dumpTracks(vExtractor)}")
            val audioTrack = findTrack(aExtractor, "audio/")
                ?: throw IllegalStateException("no audio track in ${audioFile.name}; tracks=${dumpTracks(aExtractor)}")

            // Selecting the track makes readSampleData return samples from that track only,
            // skipping any others in the file.
            vExtractor.selectTrack(videoTrack.index)
            aExtractor.selectTrack(audioTrack.index)

            // Both addTrack calls must come before start, because MediaMuxer rejects new tracks
            // once it has started.
            muxer = MediaMuxer(outputFile.absolutePath, containerFor(videoFile))
            val vOut = muxer.addTrack(videoTrack.format)
            val aOut = muxer.addTrack(audioTrack.format)
            muxer.start()

            // Buffer size fits the larger codec frame of the two tracks.
            val bufSize = chooseBufferSize(videoTrack.format, audioTrack.format)
            // The timing covers only the sample copy, not the setup before it.
            val t0 = System.nanoTime()
            copyTracksInterleaved(vExtractor, vOut, aExtractor, aOut, muxer, bufSize)
            val t1 = System.nanoTime()
            muxer.stop()
            LogRing.i(TAG, "muxed ${outputFile.name} (video=${videoFile.length()} + audio=${audioFile.length()} in ${(t1 - t0) / 1_000_000} ms)")
            return true
        } catch (ex: Throwable) {
            LogRing.e(TAG, "mux failed: ${ex.message}", ex)
            // A failed run leaves no partial output file behind.
            runCatching { outputFile.delete() }
            return false
        } finally {
            // Each release is wrapped on its own, so one failing release cannot skip the others or
            // replace the return value.
            runCatching { vExtractor?.release() }
            runCatching { aExtractor?.release() }
            runCatching { muxer?.release() }
        }
    }

    private data class TrackInfo(val index: Int, val format: MediaFormat)

    /**
     * Returns the first matching track. It returns null when no MIME matches, and tracks without a
     * MIME are skipped.
     */
    private fun findTrack(ex: MediaExtractor, mimePrefix: String): TrackInfo? {
        for (i in 0 until ex.trackCount) {
            val fmt = ex.getTrackFormat(i)
            val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
            if (mime.startsWith(mimePrefix)) return TrackInfo(i, fmt)
        }
        return null
    }

    /**
     * Used only to build the error message when a required track is missing.
     */
    private fun dumpTracks(ex: MediaExtractor): String = StringBuilder().apply {
        append("count=").append(ex.trackCount)
        for (i in 0 until ex.trackCount) {
            val fmt = ex.getTrackFormat(i)
            append("; [").append(i).append("] mime=").append(fmt.getString(MediaFormat.KEY_MIME) ?: "?")
        }
    }.toString()

    /** `.webm` extension → MUXER_OUTPUT_WEBM; everything else → MP4. */
    private fun containerFor(videoFile: File): Int =
        if (videoFile.extension.lowercase() == "webm") MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM
        else MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4

    /**
     * Takes the largest KEY_MAX_INPUT_SIZE present and raises it to at least 1 MB. For example, a
     * video size of 300000 with no audio size gives 1048576, while 2000000 gives 2000000.
     */
    private fun chooseBufferSize(vararg fmts: MediaFormat): Int {
        var max = 1
        for (f in fmts) if (f.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
            max = maxOf(max, f.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
        }
        // Minimum 1 MB, also when the size metadata is missing.
        return maxOf(max, 1024 * 1024)
    }

    /** Interleave samples of both tracks in PTS order. */
    private fun copyTracksInterleaved(
        vEx: MediaExtractor, vOut: Int,
        aEx: MediaExtractor, aOut: Int,
        muxer: MediaMuxer, bufSize: Int,
    ) {
        val vBuf = ByteBuffer.allocateDirect(bufSize)
        val aBuf = ByteBuffer.allocateDirect(bufSize)
        val vInfo = MediaCodec.BufferInfo()
        val aInfo = MediaCodec.BufferInfo()

        // readNext returns -1 at end of stream, otherwise the sample size.
        var vMore = readNext(vEx, vBuf, vInfo)
        var aMore = readNext(aEx, aBuf, aInfo)
        while (vMore >= 0 || aMore >= 0) {
            // Audio is written when the video is exhausted, or when both have samples and the
            // video time is later. Video 40000 µs against audio 23000 µs writes audio first, and
            // equal times favour video.
            if (vMore < 0 || (aMore >= 0 && vInfo.presentationTimeUs > aInfo.presentationTimeUs)) {
                muxer.writeSampleData(aOut, aBuf, aInfo)
                aMore = readNext(aEx, aBuf, aInfo)
            } else {
                muxer.writeSampleData(vOut, vBuf, vInfo)
                vMore = readNext(vEx, vBuf, vInfo)
            }
        }
    }

    /**
     * clear resets position and limit so each sample fills the buffer from offset 0. advance runs
     * last because sampleTime and sampleFlags describe the current sample.
     */
    private fun readNext(ex: MediaExtractor, buf: ByteBuffer, info: MediaCodec.BufferInfo): Int {
        buf.clear()
        val sampleSize = ex.readSampleData(buf, 0)
        if (sampleSize < 0) return -1
        info.offset = 0
        info.size = sampleSize
        info.presentationTimeUs = ex.sampleTime
        info.flags = ex.sampleFlags
        ex.advance()
        return sampleSize
    }
}
