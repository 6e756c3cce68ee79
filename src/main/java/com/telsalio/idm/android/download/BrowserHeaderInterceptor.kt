package com.telsalio.idm.android.download

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Gives each download request the headers a browser sends, so servers that turn away plain
 * clients still answer: a browser User-Agent and Accept unless the request already has them, and
 * any headers carried in its [HeadersTag].
 */
object BrowserHeaderInterceptor : Interceptor {
    /**
     * A fixed mobile Chrome User-Agent string.
     */
    private const val USER_AGENT = "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
        "(KHTML, like Gecko) Chrome/126.0.0.0 Mobile Safari/537.36"

    override fun intercept(chain: Interceptor.Chain): Response {
        val req = chain.request()
        val b = req.newBuilder()
        // Tag headers only fill names the request does not already carry.
        req.tag(HeadersTag::class.java)?.headers?.forEach { (k, v) -> if (req.header(k) == null) b.header(k, v) }
        // Checked against the original request, not the builder, so both defaults apply whenever
        // the caller set none.
        if (req.header("User-Agent") == null) b.header("User-Agent", USER_AGENT)
        if (req.header("Accept") == null) b.header("Accept", "*/*")
        return chain.proceed(b.build())
    }
}
