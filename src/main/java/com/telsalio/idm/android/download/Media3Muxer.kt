package com.telsalio.idm.android.download

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import com.telsalio.idm.android.logs.LogRing
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Single-file Transformer mux helper: muxes video+audio through
 * `EditedMediaItemSequence` + `Composition` + `Transformer.start`.
 *
 * Notes:
 *  - The Transformer is started on the main thread; this helper
 *    marshals through `withContext(Dispatchers.Main)`.
 *  - On a successful mux, we leave the original video+audio files
 *    on disk — caller handles cleanup.
 */
internal object Media3Muxer {
    private const val TAG = "FameIdm.Media3Mux"

    /**
     * Mux [videoFile] and [audioFile] into [outputFile]. Returns
     * true on success; false on Transformer error.
     * The output file is removed best-effort on export error.
     */
    @OptIn(UnstableApi::class)
    suspend fun mux(
        context: Context,
        videoFile: File,
        audioFile: File,
        outputFile: File,
    ): Boolean {
        // Transformer must be built, started and called back on a thread with a Looper; the main
        // thread gives one, so the whole build-and-start runs there.
        return withContext(Dispatchers.Main) {
            // Clears any stale output first, so a file left at outputFile afterwards can only come
            // from this export.
            runCatching { outputFile.delete() }

            // Each input gives only one kind of track: audio is stripped from the video file and
            // video from the audio file, so the output never carries two audio streams.
            val videoMediaItem =
                EditedMediaItem
                    .Builder(MediaItem.fromUri(videoFile.toUri()))
                    .setRemoveAudio(true)
                    .build()
            val audioMediaItem =
                EditedMediaItem
                    .Builder(MediaItem.fromUri(audioFile.toUri()))
                    .setRemoveVideo(true)
                    .build()
            // Two parallel sequences play at the same time, so the video and audio tracks overlap
            // from time zero instead of playing one after the other.
            val composition =
                Composition
                    .Builder(
                        EditedMediaItemSequence(videoMediaItem),
                        EditedMediaItemSequence(audioMediaItem),
                    ).build()

            suspendCancellableCoroutine { cont ->
                val transformer =
                    Transformer
                        .Builder(context)
                        .addListener(
                            object : Transformer.Listener {
                                override fun onCompleted(
                                    composition: Composition,
                                    exportResult: ExportResult,
                                ) {
                                    LogRing.i(TAG, "mux complete: ${outputFile.name} (${exportResult.fileSizeBytes / 1024} KB)")
                                    // isActive guards against resuming twice, e.g. a callback
                                    // arriving after cancellation or after start already resumed
                                    // false.
                                    if (cont.isActive) cont.resume(true)
                                }

                                override fun onError(
                                    composition: Composition,
                                    exportResult: ExportResult,
                                    exportException: ExportException,
                                ) {
                                    LogRing.e(TAG, "mux failed: ${exportException.message}", exportException)
                                    // A failed export may leave a partial file; deleting it keeps
                                    // callers from taking it as a finished mux.
                                    runCatching { outputFile.delete() }
                                    if (cont.isActive) cont.resume(false)
                                }
                            },
                        ).build()
                // Cancelling the coroutine stops the running export; any resume that comes later
                // is skipped by the isActive checks. The cancel is posted to the main thread, the
                // one the Transformer was built on, since a cancel may come from any thread.
                cont.invokeOnCancellation {
                    Handler(Looper.getMainLooper()).post { runCatching { transformer.cancel() } }
                }
                // Transformer.start takes the output file path string.
                runCatching { transformer.start(composition, outputFile.absolutePath) }
                    .onFailure {
                        LogRing.e(TAG, "transformer.start threw", it)
                        // start can throw synchronously, and then neither listener callback fires,
                        // so the coroutine has to be resumed here or it would never finish.
                        if (cont.isActive) cont.resume(false)
                    }
            }
        }
    }

    private fun File.toUri(): Uri = Uri.fromFile(this)
}
