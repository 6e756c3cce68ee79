package com.telsalio.idm.android.browser

import com.telsalio.idm.android.logs.LogRing

/**
 * Fetches the HLS master playlist at [url] and feeds its variant
 * streams into the tab's sniffer, then republishes the tab's
 * candidates. Does nothing when the probe yields no variants.
 */
internal suspend fun BrowserState.expandHlsMaster(
    url: String,
    headers: Map<String, String>,
    id: Long,
) {
    // A null result and an empty list are treated alike, so nothing is fed or republished when
    // there are no variants.
    val variants = HlsMasterProbe.expand(url, headers)
    if (variants.isNullOrEmpty()) return
    snifferFor(id).feedHlsVariants(url, variants, headers)
    // Republish only after feeding, so observers see the new variants.
    publishCandidates(id)
    LogRing.i(
        "FameIdm.BrowserState",
        "HLS master expanded for [$id] → ${variants.size} variants",
    )
}
