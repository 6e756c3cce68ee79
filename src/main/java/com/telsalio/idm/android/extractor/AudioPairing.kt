package com.telsalio.idm.android.extractor

/**
 * Picks the audio-only `Format` to mux with a video stream.
 *
 * Selection policy:
 *  1. consider only direct-progress protocols (https/http/null),
 *  2. among audio-only formats, prefer container compatibility with the video ext
 *     (e.g. mp4 ↔ m4a/aac; webm ↔ webm/opus),
 *  3. then prefer the highest declared audio bitrate (`abr`),
 *  4. fall back to the smallest complete format with a compatible ext, else null.
 */
object AudioPairing {

    fun bestAudioFor(video: Extractor.Format, all: List<Extractor.Format>): Extractor.Format? {
        val direct = all.filter { isDirectProtocol(it.protocol) }
        val audioOnly = direct.filter { it.hasAudio && !it.hasVideo }
        val compatible = audioOnly.filter { isCompatible(video.ext, it.ext) }
        // When no audio-only format matches the video container, any audio-only format is used
        // rather than none, so step 2 is a preference, not a filter.
        val pool = compatible.ifEmpty { audioOnly }
        // Formats without a declared abr count as 0.0, so any format with a bitrate wins; on ties
        // the first in list order is kept.
        pool.maxByOrNull { it.abr ?: 0.0 }?.let { return it }

        // Fallback: a complete progressive file that has both tracks.
        return direct.filter { it.isComplete && isCompatible(video.ext, it.ext) }
            .minByOrNull { it.filesize ?: Long.MAX_VALUE }
    }

    fun isDirectProtocol(protocol: String?): Boolean {
        val p = protocol?.lowercase()
        // A missing protocol counts as direct.
        return p == "https" || p == "http" || p == null
    }

    private fun isCompatible(videoExt: String?, audioExt: String?): Boolean {
        val v = videoExt?.lowercase()
        val a = audioExt?.lowercase()
        // A null video ext also takes the else branch, so nothing is filtered out.
        return when (v) {
            "mp4" -> a in setOf("m4a", "mp4", "aac")
            "webm" -> a in setOf("webm", "opus", "ogg")
            else -> true // unknown container: don't over-filter
        }
    }
}
