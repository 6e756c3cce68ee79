package com.telsalio.idm.android.browser

import android.graphics.Bitmap
import com.telsalio.idm.android.extractor.Extractor

/**
 * One tab. Immutable: updates are made with `copy(...)`.
 */
data class TabModel(
    val id: Long,
    val url: String = ABOUT_HOME,
    /** Last page title. */
    val title: String = "",
    val favicon: Bitmap? = null,
    val progress: Int = 0,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val isIncognito: Boolean = false,
    /** Sniffed media URLs. */
    val sniffedMedia: List<String> = emptyList(),
    /** Extractor results, kept separate from [sniffedMedia]. */
    val extractorTitle: String? = null,
    val extractorFormats: List<Extractor.Format> = emptyList(),
    val extractorLoading: Boolean = false,
    /** Media candidates found for this tab. */
    val candidates: List<MediaCandidate> = emptyList(),
    /** Counter bumped when the tab's thumbnail/icon changes. */
    val thumbnailVersion: Int = 0,
    /** Whether this tab is pinned. */
    val pinned: Boolean = false,
    /** Whether this tab's audio is muted. */
    val muted: Boolean = false,
    /** Per-tab UA override — null = no override. */
    val desktopUaOverride: Boolean? = null,
    /** True once MSE use was detected on the page. */
    val mseDetected: Boolean = false,
    /** Last extractor error. */
    val extractorError: String? = null
) {
    val isHome: Boolean get() = url == ABOUT_HOME

    /**
     * Total media count: candidates if any, otherwise extractor
     * formats if any, otherwise sniffed media.
     */
    val mediaCount: Int
        get() = when {
            // Candidates win even when extractor formats or sniffed media are larger; only the
            // first non-empty source counts, and the sources are never summed.
            candidates.isNotEmpty() -> candidates.size
            extractorFormats.isNotEmpty() -> extractorFormats.size
            else -> sniffedMedia.size
        }

    companion object {
        /**
         * A home tab is identified only by this exact url string, so any other value, including
         * "", is not home.
         */
        const val ABOUT_HOME = "fame://home"
    }
}
