package com.telsalio.idm.android.browser

import com.telsalio.idm.android.download.HlsParser
import com.telsalio.idm.android.logs.LogRing
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Master-playlist expansion for the browser.
 *
 * Fetches an `.m3u8` manifest with a plain HTTP GET through OkHttp, parses it
 * and returns the variants a master playlist advertises.
 *
 * Timeouts are short; any failure yields null instead of an error.
 */
object HlsMasterProbe {

    /**
     * One shared client for every probe, so connections are pooled; 4 s caps both connect and each
     * read.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(4, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    /** Single variant entry returned to the caller. */
    data class Variant(
        val url: String,
        val height: Int?,
        val width: Int?,
        val bandwidth: Int?,
    )

    /**
     * Fetch [m3u8Url], parse it, and return the master playlist's variants.
     * Returns null on any failure — URL without `.m3u8`, network error,
     * timeout, non-master playlist, parse error.
     *
     * For a media playlist (segments directly) the probe returns null, as
     * there are no variants to expand.
     */
    suspend fun expand(m3u8Url: String, headers: Map<String, String>): List<Variant>? =
        withContext(Dispatchers.IO) {
            // Only probe URLs that look like HLS manifests.
            if (!m3u8Url.contains(".m3u8", ignoreCase = true)) return@withContext null

            // use closes the response on every return path, including the early null returns. A URL
            // or header that the request builder rejects also comes back as null.
            try {
                val req = Request.Builder()
                    .url(m3u8Url)
                    .get()
                    .apply {
                        // Blank names or values are dropped, since OkHttp rejects an empty header
                        // name.
                        headers.forEach { (name, value) ->
                            if (name.isNotBlank() && value.isNotBlank()) {
                                header(name, value)
                            }
                        }
                    }
                    .build()
                client.newCall(req).execute().use { resp ->
                    if (!resp.isSuccessful) return@withContext null
                    // A missing body counts as failure; string() reads the whole manifest into
                    // memory.
                    val text = resp.body?.string() ?: return@withContext null
                    // Parser exceptions become null here, so they are not logged by the outer
                    // catch.
                    val parsed = runCatching { HlsParser.parse(m3u8Url, text) }.getOrNull()
                        ?: return@withContext null
                    when (parsed) {
                        is HlsParser.Playlist.Master ->
                            parsed.variants.map {
                                Variant(it.url, it.height, it.width, it.bandwidth)
                            }
                        // Media playlist: nothing to expand.
                        is HlsParser.Playlist.Media -> null
                    }
                }
            } catch (t: Throwable) {
                // Only request, network and I/O failures reach this log; non-2xx and media
                // playlists return null silently.
                LogRing.w("FameIdm.HlsMasterProbe", "probe failed for $m3u8Url: ${t.message}")
                null
            }
        }
}
