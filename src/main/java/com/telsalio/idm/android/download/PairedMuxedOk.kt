package com.telsalio.idm.android.download

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pairedMuxedOk(
    videoTmp: java.io.File,
    audioTmp: java.io.File,
    cacheOut: java.io.File,
    muxProgress: (Long, Long) -> Unit,
): Boolean = withContext(Dispatchers.IO) {
    // Uses the same IO dispatch as pairedMuxOnIo, but forwards the progress callback to the muxer.
    Mp4ParserMuxer.mux(videoTmp, audioTmp, cacheOut, muxProgress)
}
