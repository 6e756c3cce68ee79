package com.telsalio.idm.android.browser

/**
 * Runs the extractor on [url], passing along the page's cookie header.
 */
internal suspend fun extractResult(
    url: String,
    cookieHeader: String,
): com.telsalio.idm.android.extractor.Extractor.Result =
    com.telsalio.idm.android.extractor.Extractor.extract(url, cookieHeader)
