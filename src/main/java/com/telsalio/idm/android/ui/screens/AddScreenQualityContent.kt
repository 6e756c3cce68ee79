package com.telsalio.idm.android.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

private fun AddScreenQualityContent(
    res: com.telsalio.idm.android.extractor.Extractor.Result,
    context: android.content.Context,
    probed: androidx.compose.runtime.MutableState<com.telsalio.idm.android.extractor.Extractor.Result?>,
    url: androidx.compose.runtime.MutableState<String>,
    onSubmitted: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    val onPick = androidx.compose.runtime.remember(res, context, onSubmitted) {
        { picked: com.telsalio.idm.android.extractor.Extractor.Format ->
            val titleSuffix = when {
                // A video format with no known height gets no suffix, as does a format that is
                // neither video with height nor audio.
                picked.hasVideo && picked.height != null -> " (${picked.height}p)"
                picked.isAudio -> " (audio)"
                else -> ""
            }
            // Title is capped at 120 characters after adding the suffix, so a long title can lose
            // its suffix.
            val enqueueTitle = "${res.title}$titleSuffix".take(120)
            // Audio-only and muxed formats take the single-URL path below.
            if (picked.hasVideo && !picked.hasAudio) {
                // Video-only DASH format — pair it with the best
                // matching audio so the file actually plays audio.
                val audio = com.telsalio.idm.android.extractor.AudioPairing.bestAudioFor(picked, res.formats)
                // With no audio match the video-only stream is still enqueued alone.
                if (audio != null) {
                    com.telsalio.idm.android.download.DownloadService.enqueuePair(
                        context, picked.url, audio.url, enqueueTitle, picked.httpHeaders,
                    )
                } else {
                    com.telsalio.idm.android.download.DownloadService.enqueue(
                        context, picked.url, enqueueTitle, picked.httpHeaders,
                    )
                }
            } else {
                com.telsalio.idm.android.download.DownloadService.enqueue(
                    context, picked.url, enqueueTitle, picked.httpHeaders,
                )
            }
            // Clearing the probe result hides the picker; it happens after enqueueing so res is
            // still in use above.
            probed.value = null
            url.value = ""
            onSubmitted()
        }
    }
    QualityPicker(res = res, onPick = onPick)
}
