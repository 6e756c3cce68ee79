package com.telsalio.idm.android.sniffer

import java.net.URI

/**
 * Tells what kind of link a URL is: a page of a streaming site, a direct media file, an index
 * page (a directory listing), or an ordinary page. Anything that is not http(s) is no match.
 */
object SniffMatcher {
    enum class Kind { STREAMING, DIRECT_MEDIA, INDEX_PAGE, GENERIC_PAGE }

    data class Match(val kind: Kind, val url: String)

    private val STREAMING_HOSTS = listOf(
        "youtube.com", "youtu.be", "vimeo.com", "dailymotion.com", "twitch.tv", "tiktok.com",
        "instagram.com", "facebook.com", "fb.watch", "twitter.com", "x.com", "reddit.com",
        "soundcloud.com", "bilibili.com",
    )
    private val MEDIA_EXTS = setOf(
        "mp4", "m4v", "webm", "mkv", "mov", "avi", "flv", "3gp", "ts", "m3u8", "mpd",
        "mp3", "m4a", "aac", "flac", "wav", "ogg", "opus",
    )

    fun match(url: String): Match? {
        val u = url.trim()
        /**
         * A malformed URL is no match rather than an exception.
         */
        val uri = runCatching { URI(u) }.getOrNull() ?: return null
        if (uri.scheme?.lowercase() !in setOf("http", "https")) return null
        val host = uri.host?.lowercase() ?: return null
        val path = uri.path.orEmpty()
        /**
         * Only the last path segment counts: "/v1.2/play" has no extension.
         */
        val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        val kind = when {
            // Host checks come first, so a .mp4 on a streaming host counts as STREAMING. The "."
            // prefix matches "m.youtube.com" but not "notyoutube.com".
            STREAMING_HOSTS.any { host == it || host.endsWith(".$it") } -> Kind.STREAMING
            ext in MEDIA_EXTS -> Kind.DIRECT_MEDIA
            // length > 1 excludes the bare root "/".
            path.length > 1 && path.endsWith("/") -> Kind.INDEX_PAGE
            else -> Kind.GENERIC_PAGE
        }
        /**
         * Returns the trimmed URL, not the input as given.
         */
        return Match(kind, u)
    }

    /** The URL when it points at media worth offering (a streaming page or a media file), else null. */
    fun matchUrl(url: String): String? =
        match(url)?.takeIf { it.kind == Kind.STREAMING || it.kind == Kind.DIRECT_MEDIA }?.url
}
