package com.telsalio.idm.android.extractor

import java.io.IOException
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Lists the links of a web page that point at downloadable files (archives, documents, media,
 * installers), for the Add screen's "Scan page for files" and the browser on index pages.
 */
object PageScanner {
    data class ScannedFile(val url: String, val name: String, val ext: String)

    /** Extensions of the files that a scan lists; links to other pages are left out. */
    val FILE_EXTS = setOf(
        "zip", "rar", "7z", "gz", "tgz", "bz2", "xz", "tar", "iso", "img", "apk", "exe", "msi",
        "dmg", "deb", "rpm", "pdf", "epub", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt",
        "csv", "mp4", "mkv", "webm", "mov", "avi", "m4v", "3gp", "flv", "mp3", "m4a", "aac",
        "flac", "wav", "ogg", "opus", "jpg", "jpeg", "png", "gif", "webp", "torrent",
    )

    private val client by lazy { OkHttpClient() }
    /**
     * A link value containing '#' (including "#top" anchors) fails the closing quote and is not
     * captured at all.
     */
    private val LINK_RE = Regex("""(?:href|src)\s*=\s*["']([^"'#]+)["']""", RegexOption.IGNORE_CASE)

    /** An http(s) URL that is not itself a file: a page whose links can be scanned. */
    fun looksScannable(url: String): Boolean {
        // A malformed URL is treated as not scannable rather than throwing.
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.host.isNullOrBlank()) return false
        return extOf(uri.path.orEmpty()) !in FILE_EXTS
    }

    /**
     * Throws IOException on a non-2xx status. A missing body yields an empty list.
     */
    suspend fun scan(url: String): List<ScannedFile> = withContext(Dispatchers.IO) {
        val base = URI(url.trim())
        val html = client.newCall(Request.Builder().url(url.trim()).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            resp.body?.string().orEmpty()
        }
        LINK_RE.findAll(html).mapNotNull { m ->
            val link = runCatching { base.resolve(m.groupValues[1].trim().replace("&amp;", "&")) }.getOrNull()
                ?: return@mapNotNull null
            // Relative links are already resolved against the page, so only http(s) results
            // remain.
            if (link.scheme?.lowercase() !in setOf("http", "https")) return@mapNotNull null
            val ext = extOf(link.path.orEmpty())
            if (ext !in FILE_EXTS) return@mapNotNull null
            // Keeps the first occurrence of each URL, in page order.
            ScannedFile(link.toString(), link.path.substringAfterLast('/'), ext)
        }.distinctBy { it.url }.toList()
    }

    /**
     * Only the last path segment counts. "/a/b.tar.gz" gives "gz", and "/v1.2/file" gives "".
     */
    private fun extOf(path: String): String =
        path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
}
