/*
 * Passes the engine's context and both input files to Media3Muxer.mux and returns its result.
 */
package com.telsalio.idm.android.download

import java.io.File

internal suspend fun DownloadEngine.muxWithMedia3(
    videoTmp: File,
    audioTmp: File,
    cacheOut: File,
): Boolean = Media3Muxer.mux(context, videoTmp, audioTmp, cacheOut)
