package com.telsalio.idm.android.download

private const val TAG = "FameIdm.DLEngine"

private const val MAX_NET_RETRIES = 5

/**
 * Doubles per attempt and caps at 16 s: attempt 1 gives 1 s, attempt 3 gives 4 s, attempt 5 and
 * above give 16 s.
 */
internal fun backoffMs(attempt: Int): Long = (1L shl (attempt - 1).coerceAtMost(4)) * 1_000L
