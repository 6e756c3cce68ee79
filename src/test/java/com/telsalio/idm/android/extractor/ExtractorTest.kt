/*
 * Checks Extractor and PageScanner against one local MockWebServer. Its dispatcher serves a fixed
 * HTML page with one video and four links, a 10-byte clip, and 404 for everything else. The first
 * test calls Extractor.init before extract and expects an ExtractorError that carries the HTTP
 * status for a missing page. The second checks which links of the same page PageScanner keeps, and
 * in what order.
 */
package com.telsalio.idm.android.extractor

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtractorTest {
    private val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Matched on the full path with its query, so every other path, including
            // /pack.zip?x=1, /files/report.pdf and /missing.html, gets 404.
            override fun dispatch(request: RecordedRequest) = when (request.path) {
                "/page.html" -> MockResponse().setHeader("Content-Type", "text/html").setBody(
                    "<html><head><title>Clip</title></head><body><video src=\"clip.mp4\"></video>" +
                        "<a href=\"files/report.pdf\">pdf</a> <a href='/pack.zip?x=1'>zip</a>" +
                        "<a href=\"/about.html\">about</a> <a href=\"sub/\">dir</a></body></html>")
                "/clip.mp4" -> MockResponse().setHeader("Content-Type", "video/mp4").setBody("0123456789")
                else -> MockResponse().setResponseCode(404)
            }
        }
        start(java.net.InetAddress.getByName("127.0.0.1"), 0)
    }

    @After fun stop() = server.shutdown()

    @Test
    fun extractFindsLinkedMediaAndFailsOnMissingPage() = runBlocking {
        Extractor.init(ApplicationProvider.getApplicationContext())
        val result = Extractor.extract(server.url("/page.html").toString())
        // single fails if the clip is absent from the formats or listed more than once.
        val clip = result.formats.single { it.url.endsWith("/clip.mp4") }
        assertEquals("mp4", clip.ext)
        assertTrue(clip.isComplete)
        // yt-dlp knows no codec, note, thumbnail or uploader here: each arrives as null, not "null".
        listOf(clip.formatNote, clip.vcodec, clip.acodec, result.thumbnail, result.uploader).forEach { assertNull(it) }
        try {
            Extractor.extract(server.url("/missing.html").toString())
            // Reached only if extract returns normally for a 404 page.
            fail("expected ExtractorError")
        } catch (e: Extractor.ExtractorError) {
            // The status code from the dispatcher's fallback must appear in the message.
            assertTrue(e.message, e.message!!.contains("404"))
        }
    }

    @Test
    fun pageScanListsFileLinksOnly() = runBlocking {
        val page = server.url("/page.html").toString()
        assertTrue(PageScanner.looksScannable(page))
        // A .zip URL is classed as a file, not as a page worth scanning.
        assertEquals(false, PageScanner.looksScannable(server.url("/pack.zip").toString()))
        val files = PageScanner.scan(page)
        // Expected are the video source and the two file links, made absolute, in page order, with
        // the query kept. The .html link and the sub/ directory link are left out.
        assertEquals(
            listOf(server.url("/clip.mp4").toString(), server.url("/files/report.pdf").toString(),
                server.url("/pack.zip?x=1").toString()),
            files.map { it.url })
        // The pdf entry's name is the last segment of its path.
        assertEquals("report.pdf", files[1].name)
    }
}
