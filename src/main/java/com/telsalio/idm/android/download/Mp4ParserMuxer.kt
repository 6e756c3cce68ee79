package com.telsalio.idm.android.download

import com.telsalio.idm.android.logs.LogRing
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.WritableByteChannel
import java.util.Properties
import org.mp4parser.PropertyBoxParserImpl
import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.container.mp4.MovieCreator

/**
 * mp4parser-based video+audio muxer.
 *
 * Bootstrap mechanics:
 *  1. `classLoader.getResourceAsStream("isoparser2-default.properties")`
 *     → load Properties.
 *  2. Inject into `PropertyBoxParserImpl.BOX_MAP_CACHE`.
 *  3. Call `MovieCreator.build(videoFile)` + `MovieCreator.build(audioFile)`
 *     → walk each track, add its handler-vide / handler-soun track to
 *     a fresh Movie, then `DefaultMp4Builder.build(movie)` and write
 *     to the output via RandomAccessFile channel.
 *
 * Any Throwable thrown out of mp4parser is caught — video+audio stay
 * on disk.
 *
 * Container compatibility: only mux when both inputs are MP4-family
 * (mp4/m4a/m4v/mov/3gp).
 */
object Mp4ParserMuxer {
    private const val TAG = "FameIdm.Mp4Parser"

    @Volatile
    private var bootstrapped: Boolean = false

    /**
     * Mux [videoFile] (must be MP4-family) and [audioFile] (same) into
     * a single MP4 at [outputFile]. Returns true on success.
     *
     * If an exception is thrown, the outputFile is deleted and the
     * function returns false.
     */
    @Suppress("ktlint:standard:function-naming")
    fun mux(
        videoFile: File,
        audioFile: File,
        outputFile: File,
        onProgress: ((bytesWritten: Long, totalHint: Long) -> Unit)? = null,
    ): Boolean {
        // Both inputs must be MP4-family by extension alone; anything else returns false without
        // touching outputFile, leaving another muxer to try.
        if (!isMp4Like(videoFile) || !isMp4Like(audioFile)) {
            LogRing.i(TAG, "not mp4-like; skipping (${videoFile.extension} + ${audioFile.extension})")
            return false
        }
        if (!ensureBootstrap()) {
            LogRing.w(TAG, "bootstrap failed; mp4parser path unavailable")
            return false
        }
        return try {
            val t0 = System.nanoTime()
            val videoMovie = MovieCreator.build(videoFile.absolutePath)
            val audioMovie = MovieCreator.build(audioFile.absolutePath)
            val outMovie = Movie()
            // Pick first video + first audio tracks by handler type.
            // mp4parser exposes Track.getHandler() with FourCC strings
            // ("vide" / "soun").
            val vTrack = videoMovie.tracks.firstOrNull { it.handler == "vide" }
            // Returning inside try still skips the catch, so outputFile is untouched on this path;
            // it has not been deleted or created yet.
            if (vTrack == null) {
                LogRing.w(TAG, "no video track in ${videoFile.name}")
                return false
            }
            val aTrack = audioMovie.tracks.firstOrNull { it.handler == "soun" }
            if (aTrack == null) {
                LogRing.w(TAG, "no audio track in ${audioFile.name}")
                return false
            }
            outMovie.addTrack(vTrack)
            outMovie.addTrack(aTrack)
            // The container is built in memory before the old output is removed, so a build
            // failure leaves any earlier outputFile in place.
            val container = DefaultMp4Builder().build(outMovie)
            runCatching { outputFile.delete() }
            // Sum of both input sizes, used as a preallocation size and as the progress total;
            // e.g. 40 MB video plus 5 MB audio gives 45 MB.
            val totalHint = videoFile.length() + audioFile.length()
            RandomAccessFile(outputFile, "rw").use { raf ->
                runCatching { raf.setLength(totalHint) }
                // Position is read from the raw channel, not the wrapper, so it holds the true
                // byte count whether or not progress is counted.
                val channel = raf.channel
                val writable =
                    if (onProgress != null) {
                        CountingChannel(channel, totalHint, onProgress)
                    } else {
                        channel
                    }
                container.writeContainer(writable)
                val written = channel.position()
                // Trims the preallocated tail: with 45 MB reserved and 44.8 MB written, the file
                // is cut to 44.8 MB. A write of zero bytes leaves the length unchanged.
                if (written in 1..<raf.length()) raf.setLength(written)
            }
            val elapsedMs = (System.nanoTime() - t0) / 1_000_000
            LogRing.i(
                TAG,
                "muxed ${outputFile.name} (video=${videoFile.length()} + audio=${audioFile.length()} → ${outputFile.length()} in ${elapsedMs} ms)",
            )
            true
        } catch (t: Throwable) {
            LogRing.w(TAG, "mp4parser mux failed", t)
            runCatching { outputFile.delete() }
            false
        }
    }

    /**
     * Lazy bootstrap of mp4parser's box-type registry. Loads the
     * latin1 properties file, injects into
     * [PropertyBoxParserImpl.BOX_MAP_CACHE]. Idempotent — single
     * successful call flips [bootstrapped]; subsequent calls are
     * no-ops.
     */
    private fun ensureBootstrap(): Boolean {
        // Unsynchronized: concurrent first calls may both load the properties, which is harmless
        // because each sets the same content.
        if (bootstrapped) return true
        return try {
            // The class's own loader is used because the properties file ships as a resource
            // alongside the library in the APK.
            val cl = Mp4ParserMuxer::class.java.classLoader ?: return false
            val props = Properties()
            val stream = cl.getResourceAsStream("isoparser2-default.properties")
            if (stream == null) {
                LogRing.w(TAG, "isoparser2-default.properties not reachable via APK CL")
                return false
            }
            stream.use { props.load(it) }
            // The cache is filled directly so the box parser reads this map instead of locating
            // the properties file itself.
            PropertyBoxParserImpl.BOX_MAP_CACHE = props
            // Set only after the cache is populated, so a thread seeing true always finds the
            // registry filled.
            bootstrapped = true
            LogRing.i(TAG, "bootstrapped mp4parser box-type registry (${props.size} entries)")
            true
        } catch (t: Throwable) {
            LogRing.w(TAG, "bootstrap threw", t)
            false
        }
    }

    private fun isMp4Like(file: File): Boolean {
        val ext = file.extension.lowercase()
        return ext == "mp4" || ext == "m4a" || ext == "m4v" || ext == "mov" || ext == "3gp"
    }

    /**
     * Wraps a [WritableByteChannel] to count bytes written so the
     * progress callback can fire as the muxer streams output.
     */
    @Suppress("ktlint:standard:function-naming")
    private class CountingChannel(
        private val delegate: WritableByteChannel,
        private val total: Long,
        private val onProgress: (Long, Long) -> Unit,
    ) : WritableByteChannel {
        private var written = 0L

        override fun write(src: ByteBuffer): Int {
            val n = delegate.write(src)
            // Only positive writes fire the callback; a zero-byte write reports nothing.
            if (n > 0) {
                written += n.toLong()
                onProgress(written, total)
            }
            return n
        }

        override fun isOpen(): Boolean = delegate.isOpen

        override fun close() = delegate.close()
    }
}
