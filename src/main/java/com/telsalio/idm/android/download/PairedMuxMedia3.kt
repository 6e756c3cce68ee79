package com.telsalio.idm.android.download

/**
 * Unlike the other mux helpers, this does not switch dispatcher itself. Media3Muxer receives the
 * engine's context.
 */
internal suspend fun DownloadEngine.muxWithMedia3(
    videoTmp: java.io.File,
    audioTmp: java.io.File,
    cacheOut: java.io.File,
): Boolean = Media3Muxer.mux(context, videoTmp, audioTmp, cacheOut)
