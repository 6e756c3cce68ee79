/*
 * Drives DownloadEngine directly against an in-memory Room database and a local TestServer. The
 * tests cover HLS playlists, paired video and audio downloads that are muxed, staging with several
 * connections, and the extractor-backed smart download. Each test enqueues a DownloadItem and then
 * polls the DAO through await until the row for its URL reaches the wanted state. The engine,
 * server and database are built fresh per test instance and torn down together in tearDown.
 */
package com.telsalio.idm.android.download

import android.os.Looper
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.telsalio.idm.android.extractor.Extractor
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.DownloadItem
import com.telsalio.idm.android.storage.DownloadProtocol
import com.telsalio.idm.android.storage.DownloadState
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mp4parser.muxer.container.mp4.MovieCreator
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaDownloadTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * In memory, so no row outlives one test. The engine below writes to this DAO, not to the
     * app's shared database.
     */
    private val db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).build()
    private val dao = db.downloads()
    private val web = TestServer()
    private val engine = DownloadEngine(ctx, dao)

    /**
     * The engine is shut down before the server and the database it uses are closed.
     */
    @After fun tearDown() {
        engine.shutdown()
        web.server.shutdown()
        db.close()
    }

    /**
     * Polls every 20 ms, for up to 30 s, until the first row with this URL has the wanted state. A
     * row that reaches Error while another state is awaited fails at once with its error message
     * instead of waiting out the timeout.
     */
    private suspend fun await(url: String, state: DownloadState): DownloadItem = withTimeout(30_000) {
        var row: DownloadItem? = null
        while (row?.state != state) {
            delay(20)
            // The last mux fallback runs on the main thread, as Media3 needs a looper.
            shadowOf(Looper.getMainLooper()).idle()
            row = dao.snapshotAll().firstOrNull { it.url == url }
            if (row?.state == DownloadState.Error && state != DownloadState.Error) error("failed: ${row.errorMessage}")
        }
        row!!
    }

    /** A small media file made with ffmpeg (Debian's package). */
    private fun ffmpeg(name: String, vararg args: String): ByteArray {
        // The output goes into cacheDir under the given name, and -y overwrites any earlier file
        // of that name.
        val out = File(ctx.cacheDir, name)
        val p = ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", *args, out.absolutePath).redirectErrorStream(true).start()
        val log = p.inputStream.bufferedReader().readText()
        // The combined ffmpeg output is the assertion message, so a non-zero exit reports its
        // reason.
        assertEquals(log, 0, p.waitFor())
        return out.readBytes()
    }

    @Test
    fun hlsMediaAndMasterPlaylistsDownloadIntoOneFile() = runBlocking {
        // Four segments of 5000 to 5003 bytes, each seeded by its index, so the data repeats
        // across runs and no two segments have the same length.
        val segs = (0..3).map { Random(it).nextBytes(5000 + it) }
        segs.forEachIndexed { i, b -> web.add("/hls/seg$i.ts", TestServer.Entry(b, "video/mp2t")) }
        // A media playlist that lists seg0.ts to seg3.ts by relative URI, resolved against /hls/.
        val media = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n" + segs.indices.joinToString("") { "#EXTINF:2.0,\nseg$it.ts\n" } + "#EXT-X-ENDLIST\n"
        val mediaUrl = web.add("/hls/media.m3u8", TestServer.Entry(media.toByteArray(), "application/vnd.apple.mpegurl"))
        // The master names a low-bandwidth variant that has no entry, which the server answers
        // with 500, and a 900000 variant whose relative URI resolves to the media playlist.
        // Because the result must equal the direct media download, the higher-bandwidth variant is
        // the one that has to be fetched.
        val master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=100000\nlow.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=900000,RESOLUTION=640x360\nhls/media.m3u8\n"
        val masterUrl = web.add("/master.m3u8", TestServer.Entry(master.toByteArray(), "application/vnd.apple.mpegurl"))
        // Expected output is the segments joined in playlist order with nothing between them.
        val joined = segs.reduce { a, b -> a + b }
        // Both URLs run in turn on the same engine. Each output name is expected to gain a .ts
        // suffix.
        for ((url, name) in listOf(mediaUrl to "one", masterUrl to "two")) {
            engine.enqueue(DownloadItem(url = url, fileName = name, protocol = DownloadProtocol.HLS))
            val row = await(url, DownloadState.Done)
            assertTrue(row.destinationPath!!.endsWith("$name.ts"))
            assertArrayEquals(joined, File(row.destinationPath!!).readBytes())
        }
    }

    @Test
    fun pairedDownloadMuxesBothTracksWithProgressInRange() = runBlocking {
        // A one-second 64x64 test-pattern video with no audio, and below it a one-second sine tone
        // with no video, so each source holds exactly one track.
        val video = ffmpeg("v.mp4", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x64:rate=10", "-an", "-c:v", "mpeg4")
        val audio = ffmpeg("a.m4a", "-f", "lavfi", "-i", "sine=duration=1", "-vn", "-c:a", "aac")
        val vUrl = web.add("/v.mp4", TestServer.Entry(video, "video/mp4"))
        val aUrl = web.add("/a.m4a", TestServer.Entry(audio, "audio/mp4"))
        val seen = mutableListOf<DownloadItem>()
        // Collects every emitted row list while the download runs, so progress from each
        // intermediate write is checked, not only the final row.
        val watch = launch { dao.observeAll().collect { rows -> seen += rows } }
        engine.enqueue(DownloadItem(url = vUrl, fileName = "paired", audioUrl = aUrl))
        val row = await(vUrl, DownloadState.Done)
        watch.cancel()
        // Handler types of the muxed file's tracks, sorted, so the check does not depend on track
        // order.
        val tracks = MovieCreator.build(row.destinationPath!!).tracks.map { it.handler }.sorted()
        assertEquals(listOf("soun", "vide"), tracks)
        // Rows whose total is not yet known (0 or below) are skipped. Every other row's downloaded
        // count must never exceed its total at any write.
        assertTrue(seen.all { it.totalBytes <= 0 || it.downloadedBytes <= it.totalBytes })
    }

    @Test
    fun severalConnectionsStageTheSameBytesAsOne() = runBlocking {
        // Neither size is a multiple of 5, the larger connection count tried.
        val video = Random(1).nextBytes(300_001)
        val audio = Random(2).nextBytes(70_003)
        // Each pass uses its own /n1 or /n5 paths, so its rows and server entries never collide
        // with the other pass's.
        for (n in listOf(1, 5)) {
            // Set on the engine before the enqueue, so this item is fetched with n connections.
            engine.connectionsPerFile = n
            // With several connections the video's server ignores Range: each segment skips to its own bytes.
            val vUrl = web.add("/n$n/v.mp4", TestServer.Entry(video, "video/mp4", ignoreRange = n > 1))
            val aUrl = web.add("/n$n/a.m4a", TestServer.Entry(audio, "audio/mp4"))
            engine.enqueue(DownloadItem(url = vUrl, fileName = "n$n", audioUrl = aUrl))
            // Random bytes are no media, so every muxer fails and the staged streams are kept.
            val row = await(vUrl, DownloadState.Error)
            // Staged parts sit under cacheDir/muxstage, named by row id plus a video or audio
            // suffix, and must equal the served sources byte for byte.
            val stage = File(ctx.cacheDir, "muxstage")
            assertArrayEquals(video, File(stage, "${row.id}-video.mp4").readBytes())
            assertArrayEquals(audio, File(stage, "${row.id}-audio.m4a").readBytes())
        }
    }

    @Test
    fun smartDownloadEnqueuesTheExtractorsPickWithItsHeaders() = runBlocking {
        // Extractor is initialised before smartDownload relies on it.
        Extractor.init(ctx)
        val clip = Random(3).nextBytes(9000)
        web.add("/clip.mp4", TestServer.Entry(clip, "video/mp4"))
        val page = web.add("/watch.html", TestServer.Entry(
            "<html><head><title>Clip page</title></head><body><video src=\"clip.mp4\"></video></body></html>".toByteArray(), "text/html"))
        // Given only the page URL, the clip is expected to be enqueued as a row of its own under
        // the clip's URL, which is why the wait below looks up /clip.mp4 and not the page.
        engine.smartDownload(page)
        val row = await(web.server.url("/clip.mp4").toString(), DownloadState.Done)
        assertArrayEquals(clip, File(row.destinationPath!!).readBytes())
        // The last request for the clip must carry the page URL as its Referer.
        assertEquals(page, web.requests.last { it.path == "/clip.mp4" }.getHeader("Referer"))
    }
}
