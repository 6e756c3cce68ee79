/*
 * Runs Mp4ParserMuxer.mux on the IO dispatcher, passes the muxProgress callback through and
 * returns its Boolean result.
 */
package com.telsalio.idm.android.download

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pairedMuxedOk(
    videoTmp: File,
    audioTmp: File,
    cacheOut: File,
    muxProgress: (Long, Long) -> Unit,
): Boolean = withContext(Dispatchers.IO) {
    Mp4ParserMuxer.mux(videoTmp, audioTmp, cacheOut, muxProgress)
}
