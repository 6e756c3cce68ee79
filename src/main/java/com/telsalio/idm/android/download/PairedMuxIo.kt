/*
 * Runs Muxer.mux on the IO dispatcher and returns its Boolean result to the suspending caller.
 */
package com.telsalio.idm.android.download

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pairedMuxOnIo(
    videoTmp: File,
    audioTmp: File,
    cacheOut: File,
): Boolean = withContext(Dispatchers.IO) {
    Muxer.mux(videoTmp, audioTmp, cacheOut)
}
