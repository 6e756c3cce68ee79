package com.telsalio.idm.android.download

import java.io.File

/** Yields `preferred`, then `"stem (i).ext"` for i in 1..99, then a timestamped fallback. */
internal fun candidateFiles(
    preferred: File,
    parent: File,
    stem: String,
    ext: String,
): Sequence<File> = sequence {
    yield(preferred)
    for (i in 1..99) yield(File(parent, "$stem ($i).$ext"))
    // The timestamp is read only when all 99 numbered names are used up, so it reflects the time
    // of that fallback.
    val ts = System.currentTimeMillis()
    yield(File(parent, "$stem-$ts.$ext"))
}
