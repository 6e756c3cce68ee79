package com.telsalio.idm.android.download

import com.telsalio.idm.android.extractor.Extractor
import com.telsalio.idm.android.logs.LogRing
import com.telsalio.idm.android.storage.DownloadItem

/**
 * One-tap smart download for a page URL: extracts formats and enqueues the
 * best pick — a complete file, or a video/audio pair — named `<title> (Hp)`.
 * Logs a warning and returns when extraction fails or nothing is playable.
 */
internal suspend fun DownloadEngine.smartDownloadPage(pageUrl: String, preferredName: String?) {
    val res = try {
        Extractor.extract(pageUrl)
    } catch (t: Throwable) {
        LogRing.w("FameIdm.DLEngine", "smartDownload extract failed for $pageUrl", t)
        return
    }
    val pick = pickBest(res.formats)
    if (pick == null) {
        LogRing.w("FameIdm.DLEngine", "smartDownload no playable formats for $pageUrl")
        return
    }
    // A blank non-null preferredName does not fall back to the title. It becomes "download".
    val base = (preferredName ?: res.title).ifBlank { "download" }
    when (pick) {
        is DownloadEngine.SmartPick.Complete -> {
            // A format without a height gets no suffix, e.g. "Clip" rather than "Clip (720p)".
            val h = pick.video.height?.let { " (${it}p)" } ?: ""
            // Truncation to 120 happens after the suffix is appended, so a long title can cut off
            // the height.
            enqueue(DownloadItem(url = pick.video.url, fileName = (base + h).take(120)), pick.video.httpHeaders)
        }
        is DownloadEngine.SmartPick.Pair -> {
            // Pairs are labelled by the video's height. The audio URL travels separately in
            // audioUrl.
            val h = pick.video.height?.let { " (${it}p)" } ?: ""
            enqueue(DownloadItem(
                url = pick.video.url,
                fileName = (base + h).take(120),
                audioUrl = pick.audio.url,
            ), pick.video.httpHeaders)
        }
    }
}
