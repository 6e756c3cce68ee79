/*
 * Serves registered byte arrays by path from a MockWebServer bound to a free loopback port, and
 * records every request for tests to inspect. Tests call add to register an Entry and get back its
 * full URL. The dispatcher looks the entry up by path without its query, builds a 200 or 206
 * answer from the Range header, and then applies the entry's flags for HEAD, failure, throttling
 * and empty bodies.
 */
package com.telsalio.idm.android.download

import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** A local HTTP server on 127.0.0.1 that serves registered files, honouring Range (unless told to ignore it) and HEAD; an emptyGet file's answers carry no bytes. */
class TestServer {
    /**
     * A positive bytesPerSec throttles GET bodies, and failGet answers GET with 503 while HEAD
     * still succeeds. With ignoreRange every answer is a full 200, and disposition, when given,
     * becomes Content-Disposition.
     */
    class Entry(val bytes: ByteArray, val type: String, val disposition: String? = null, val bytesPerSec: Long = 0, val failGet: Boolean = false, val ignoreRange: Boolean = false, val emptyGet: Boolean = false)

    /**
     * Concurrent collections, because the dispatcher runs on server threads while the tests add
     * entries and read requests.
     */
    val files = java.util.concurrent.ConcurrentHashMap<String, Entry>()
    val requests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // The query is dropped before lookup, so /a.mp4?x=1 serves the /a.mp4 entry.
                // Unknown paths answer 500.
                val e = files[request.path!!.substringBefore('?')] ?: return MockResponse().setResponseCode(500).setBody("boom")
                // Only a bytes=from-to spec is parsed. With ignoreRange the header is treated as
                // absent, so the answer is a full 200.
                val m = request.getHeader("Range")?.takeIf { !e.ignoreRange }?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
                val from = m?.groupValues?.get(1)?.toInt() ?: 0
                // An open end runs to the last byte. For a 10-byte file and bytes=4-, from is 4
                // and to is 9, giving a 6-byte body and Content-Range bytes 4-9/10.
                val to = m?.groupValues?.get(2)?.takeIf { it.isNotEmpty() }?.toInt() ?: (e.bytes.size - 1)
                // An end past the file is clamped to the last byte.
                val body = e.bytes.copyOfRange(from, minOf(to, e.bytes.size - 1) + 1)
                val r = MockResponse().setResponseCode(if (m != null) 206 else 200)
                    .setHeader("Accept-Ranges", "bytes").setHeader("Content-Type", e.type)
                if (m != null) r.setHeader("Content-Range", "bytes $from-${from + body.size - 1}/${e.bytes.size}")
                e.disposition?.let { r.setHeader("Content-Disposition", it) }
                // Returns headers only, with Content-Length set to the length the GET body would
                // have. This check comes before failGet, so a failing entry still answers HEAD
                // normally.
                if (request.method == "HEAD") return r.setBody("").setHeader("Content-Length", body.size)
                if (e.failGet) return MockResponse().setResponseCode(503).setBody("busy")
                // Sends chunks of a tenth of the rate every 100 ms. For example, 10000 B/s sends
                // 1000 bytes per chunk.
                if (e.bytesPerSec > 0) r.throttleBody(e.bytesPerSec / 10, 100, TimeUnit.MILLISECONDS)
                // emptyGet keeps the status and range headers worked out above but sends a
                // zero-byte body.
                return r.setBody(Buffer().write(if (e.emptyGet) ByteArray(0) else body))
            }
        }
        /**
         * Port 0 lets the system pick a free port.
         */
        start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    }

    /**
     * Adding a path again replaces its entry. The returned URL includes the server's chosen port.
     */
    fun add(path: String, entry: Entry): String {
        files[path] = entry
        return server.url(path).toString()
    }
}
