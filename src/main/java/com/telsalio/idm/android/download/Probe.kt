package com.telsalio.idm.android.download

import com.telsalio.idm.android.logs.LogRing
import java.io.IOException
import okhttp3.Request
import okhttp3.Response

/**
 * HEADs the URL to build a [DownloadEngine.Probe]. When HEAD fails, falls back to a
 * `Range: bytes=0-0` GET, then to a plain GET, which throws [IOException] when the
 * response is not successful.
 */
internal suspend fun DownloadEngine.probe(
    url: String,
    headers: Map<String, String>,
): DownloadEngine.Probe {
    val head = attachExtractorHeaders(Request.Builder().url(url).head(), headers).build()
    // Network errors on HEAD are swallowed here so that a server rejecting HEAD still gets the
    // ranged GET.
    val headResp = runCatching { client.newCall(head).execute() }.getOrNull()
    headResp?.use { r ->
        if (r.isSuccessful) return parseProbe(r, url)
        LogRing.i("ExampleDm.DLEngine", "probe HEAD ${r.code} on $url — falling back to GET range")
    }
    val rangeReq = attachExtractorHeaders(
        Request.Builder().url(url).header("Range", "bytes=0-0"),
        headers,
    ).build()
    val rangeResp = runCatching { client.newCall(rangeReq).execute() }.getOrNull()
    rangeResp?.use { r ->
        if (r.isSuccessful || r.code == 206) return parseProbe(r, url)
        LogRing.i("ExampleDm.DLEngine", "probe RANGE ${r.code} on $url — falling back to plain GET")
    }
    // Last-resort plain GET.
    val plainReq = attachExtractorHeaders(Request.Builder().url(url).get(), headers).build()
    // Unlike the earlier attempts, exceptions from this call are not caught and reach the caller.
    return client.newCall(plainReq).execute().use { r ->
        if (!r.isSuccessful) {
            // Peek at up to 512 bytes of the error body and log at most 400 chars of it.
            val peek = runCatching {
                r.body?.source()?.let { src ->
                    src.request(512)
                    // The buffer may hold fewer than 512 bytes when the body is short, so the
                    // snapshot is clamped to what arrived.
                    val n = minOf(512, src.buffer.size.toInt())
                    src.buffer.snapshot(n).utf8()
                }
            }.getOrNull().orEmpty().replace('\n', ' ').take(400)
            // Request and response headers, flattened to one line and capped.
            val sentHeaders = plainReq.headers.toString().replace('\n', ' ').take(800)
            val respHeaders = r.headers.toString().replace('\n', ' ').take(400)
            // The URL is cut to 160 chars to keep long signed query strings from flooding the log
            // ring.
            LogRing.w("ExampleDm.DLEngine", "probe ${r.code} body[${peek.length}]=$peek | url=${url.take(160)}")
            LogRing.w("ExampleDm.DLEngine", "probe ${r.code} reqHdrs=$sentHeaders")
            LogRing.w("ExampleDm.DLEngine", "probe ${r.code} respHdrs=$respHeaders")
            throw IOException("probe HTTP ${r.code}")
        }
        parseProbe(r, url)
    }
}
