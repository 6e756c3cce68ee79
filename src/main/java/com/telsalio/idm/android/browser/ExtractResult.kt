package com.telsalio.idm.android.browser

import com.telsalio.idm.android.extractor.Extractor

/**
 * Runs the extractor on [url], passing along the page's cookie header.
 */
internal suspend fun extractResult(
    url: String,
    cookieHeader: String,
): Extractor.Result =
    Extractor.extract(url, cookieHeader)
