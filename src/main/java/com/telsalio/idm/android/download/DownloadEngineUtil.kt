package com.telsalio.idm.android.download

import okhttp3.Request

private const val TAG = "FameIdm.DLEngine"

private const val MAX_NET_RETRIES = 5

/**
 * Doubles per attempt and caps at 16 s: attempt 1 gives 1 s, attempt 3 gives 4 s, attempt 5 and
 * above give 16 s.
 */
internal fun backoffMs(attempt: Int): Long = (1L shl (attempt - 1).coerceAtMost(4)) * 1_000L

/**
 * Adds a download's own headers (from the extractor or the browser) to a request; blank ones are
 * skipped and Range stays the engine's.
 */
internal fun attachExtractorHeaders(builder: Request.Builder, headers: Map<String, String>): Request.Builder {
    for ((k, v) in headers) if (k.isNotBlank() && v.isNotBlank() && !k.equals("Range", true)) builder.header(k, v)
    return builder
}

@JvmName("attachHeaders")
internal fun Request.Builder.attachExtractorHeaders(headers: Map<String, String>): Request.Builder =
    attachExtractorHeaders(this, headers)
