package com.telsalio.idm.android.browser

/**
 * One row in the sniffer panel.
 */
data class MediaCandidate(
    val url: String,
    val label: String,
    val kind: Kind,
    val ext: String?,
    val height: Int? = null,
    val abr: Double? = null,
    val filesize: Long? = null,
    val headers: Map<String, String> = emptyMap(),
    val source: Source,
    /** Optional paired audio stream. */
    val pairedAudio: MediaCandidate? = null,
    /** Site-provided filename, if any. */
    val preferredName: String? = null,
    /** Video codec id, e.g. `h264` or `vp9`; null when not reported. */
    val vcodec: String? = null,
) {
    enum class Kind { VIDEO, AUDIO, PLAYLIST, LIVE, UNKNOWN }
    /**
     * The names record where a row came from: the page extractor, network traffic, or the injected
     * script.
     */
    enum class Source { EXTRACTOR, NETWORK, JS_INJECT }

    /** Normalised key for cross-source dedupe — strip the query string
     *  and lowercase the rest. */
    val dedupKey: String get() {
        // Only the query string is cut; a "#fragment" without a "?" stays in the key. Lowercasing
        // also merges paths that differ only by case.
        val q = url.indexOf('?')
        val base = if (q < 0) url else url.substring(0, q)
        return base.lowercase()
    }
}
