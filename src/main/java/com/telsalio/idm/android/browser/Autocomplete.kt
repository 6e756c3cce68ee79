package com.telsalio.idm.android.browser

import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray

/** Search suggestions for the address bar. */
object Autocomplete {
    /** The suggest endpoint (OpenSearch suggestions JSON); the query is appended encoded. */
    @Volatile var ddgEndpoint = "https://duckduckgo.com/ac/?type=list&q="

    /**
     * Built on first use. The 3-second call timeout covers the whole call, including reading the
     * body.
     */
    private val client by lazy { OkHttpClient.Builder().callTimeout(3, TimeUnit.SECONDS).build() }

    /** Suggestions for [q], as `["q", ["s1", "s2", ...]]` answers them; empty on any failure. */
    suspend fun ddg(q: String): List<String> = withContext(Dispatchers.IO) {
        // Any failure yields an empty list: network error, a missing body, a non-JSON reply or no
        // second element.
        runCatching {
            val req = Request.Builder().url(ddgEndpoint + URLEncoder.encode(q, "UTF-8")).build()
            client.newCall(req).execute().use { resp ->
                val arr = JSONArray(resp.body!!.string()).getJSONArray(1)
                List(arr.length()) { arr.getString(it) }
            }
        }.getOrDefault(emptyList())
    }
}
