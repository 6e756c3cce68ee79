// Stand-in for androidx.media3:media3-transformer (served by no registry): only the members that
// download/Media3Muxer.kt calls. It does no transcoding: start() hands the mux on to mp4parser,
// taking the video track of the first sequence and the audio track of the second, and reports
// to the listeners before it returns.
package androidx.media3.transformer

import android.content.Context
import androidx.media3.common.MediaItem
import java.io.File
import java.io.FileOutputStream
import org.mp4parser.muxer.Movie
import org.mp4parser.muxer.builder.DefaultMp4Builder
import org.mp4parser.muxer.container.mp4.MovieCreator

/**
 * Unlike Media3, which reads any URI through its loaders, start here opens only the file path of
 * each item's local URI and copies its sound and video tracks unchanged into one mp4parser movie.
 */
class EditedMediaItem private constructor(val mediaItem: MediaItem, val removeAudio: Boolean, val removeVideo: Boolean) {
    class Builder(private val mediaItem: MediaItem) {
        private var removeAudio = false
        private var removeVideo = false
        fun setRemoveAudio(remove: Boolean) = apply { removeAudio = remove }
        fun setRemoveVideo(remove: Boolean) = apply { removeVideo = remove }
        fun build() = EditedMediaItem(mediaItem, removeAudio, removeVideo)
    }
}

class EditedMediaItemSequence(vararg items: EditedMediaItem) {
    val editedMediaItems: List<EditedMediaItem> = items.toList()
}

class Composition private constructor(val sequences: List<EditedMediaItemSequence>) {
    class Builder(vararg sequences: EditedMediaItemSequence) {
        private val sequences = sequences.toList()
        fun build() = Composition(sequences)
    }
}

class ExportResult(@JvmField val fileSizeBytes: Long)

class ExportException(message: String, cause: Throwable? = null) : Exception(message, cause)

class Transformer private constructor(private val listeners: List<Listener>) {
    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) {}
        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
    }

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private val listeners = mutableListOf<Listener>()
        fun addListener(listener: Listener) = apply { listeners += listener }
        fun build() = Transformer(listeners.toList())
    }

    fun start(composition: Composition, path: String) {
        val out = File(path)
        try {
            val movie = Movie()
            for (item in composition.sequences.flatMap { it.editedMediaItems }) {
                val file = File(item.mediaItem.localConfiguration?.uri?.path ?: error("no local uri"))
                MovieCreator.build(file.absolutePath).tracks
                    .filter { (it.handler == "vide" && !item.removeVideo) || (it.handler == "soun" && !item.removeAudio) }
                    .forEach(movie::addTrack)
            }
            FileOutputStream(out).use { DefaultMp4Builder().build(movie).writeContainer(it.channel) }
            listeners.forEach { it.onCompleted(composition, ExportResult(out.length())) }
        } catch (t: Throwable) {
            listeners.forEach { it.onError(composition, ExportResult(0L), ExportException(t.message ?: "export failed", t)) }
        }
    }

    /**
     * Does nothing here, whereas Media3's cancel stops an export in progress.
     */
    fun cancel() {}
}
