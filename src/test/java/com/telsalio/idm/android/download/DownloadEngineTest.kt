/*
 * Tests DownloadEngine against an in-memory Room database and a local TestServer, covering file
 * naming, resuming partial files, retries, the concurrency queue, the bandwidth cap, item controls
 * and the destination-folder setting. Each test instance builds its own database, server and
 * engine in fields, and tearDown stops the engine before closing the server and the database.
 * Results are read only through the dao: rowFor polls until a row for the URL exists, and await
 * polls that row until it reaches the wanted state or its timeout runs out. Files land in the
 * public Downloads directory unless a destination tree is set.
 */
package com.telsalio.idm.android.download

import android.net.Uri
import android.os.Environment
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.telsalio.idm.android.settings.SettingsStore
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.DownloadItem
import com.telsalio.idm.android.storage.DownloadState
import java.io.File
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadEngineTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    /**
     * An in-memory database starts empty for every test instance and is discarded at close.
     */
    private val db = Room.inMemoryDatabaseBuilder(ctx, AppDatabase::class.java).build()
    private val dao = db.downloads()
    private val web = TestServer()
    private val engine = DownloadEngine(ctx, dao)
    private val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

    @After fun tearDown() {
        engine.shutdown()
        web.server.shutdown()
        db.close()
    }

    /**
     * Seeding with n makes the content repeatable for a given size.
     */
    private fun bytes(n: Int) = Random(n).nextBytes(n)

    private suspend fun rowFor(url: String): DownloadItem {
        // Has no timeout of its own; callers wrap it in withTimeout.
        while (true) dao.snapshotAll().firstOrNull { it.url == url }?.let { return it } ?: delay(20)
    }

    private suspend fun await(url: String, state: DownloadState, ms: Long = 15_000): DownloadItem = withTimeout(ms) {
        while (true) {
            val row = rowFor(url)
            if (row.state == state) return@withTimeout row
            delay(20)
        }
        @Suppress("UNREACHABLE_CODE") error("unreachable")
    }

    @Test
    fun downloadPassesHeadersAndNamesFromDispositionOrUrl() = runBlocking {
        val data = bytes(70_000)
        // The server sends a Content-Disposition filename, which must replace the given "download"
        // name, spaces kept.
        val cd = web.add("/get", TestServer.Entry(data, "application/pdf", "attachment; filename=\"report 1.pdf\""))
        val byUrl = web.add("/files/clip-a.mp4", TestServer.Entry(data, "video/mp4"))
        engine.enqueue(DownloadItem(url = cd, fileName = "download"), mapOf("X-Token" to "t1"))
        engine.enqueue(DownloadItem(url = byUrl, fileName = "download"))
        val a = await(cd, DownloadState.Done)
        val b = await(byUrl, DownloadState.Done)
        assertEquals("report 1.pdf", a.fileName)
        assertEquals(File(downloads, "report 1.pdf").absolutePath, a.destinationPath)
        assertArrayEquals(data, File(a.destinationPath!!).readBytes())
        assertEquals("clip-a.mp4", b.fileName)
        // Every GET to the disposition URL must carry the extra header passed to enqueue.
        assertTrue(web.requests.filter { it.path == "/get" && it.method == "GET" }.all { it.getHeader("X-Token") == "t1" })
    }

    @Test
    fun resumesPartialFileFromItsLength() = runBlocking {
        val data = bytes(50_000)
        val url = web.add("/part.bin", TestServer.Entry(data, "application/octet-stream"))
        // Writes the first 20,000 bytes under the same name, so the engine must continue from that
        // length.
        File(downloads.apply { mkdirs() }, "part.bin").writeBytes(data.copyOf(20_000))
        engine.enqueue(DownloadItem(url = url, fileName = "part.bin"))
        val row = await(url, DownloadState.Done)
        assertArrayEquals(data, File(row.destinationPath!!).readBytes())
        // The last GET asks for the remaining bytes, 20,000 onward, and the finished file still
        // matches the source.
        assertEquals("bytes=20000-", web.requests.last { it.method == "GET" }.getHeader("Range"))
    }

    @Test
    fun pausedDownloadResumedFromServerIgnoringRangeIsByteIdentical() = runBlocking {
        val data = bytes(300_000)
        // At 100,000 bytes per second the 300,000 bytes take about three seconds, which leaves
        // time to pause; the server answers every request with the whole body even when a Range is
        // sent.
        val url = web.add("/norange.bin", TestServer.Entry(data, "application/octet-stream", bytesPerSec = 100_000, ignoreRange = true))
        engine.enqueue(DownloadItem(url = url, fileName = "norange.bin"))
        val running = await(url, DownloadState.Running)
        // Pauses only after bytes arrive, so the partial file checked below is neither empty nor
        // complete.
        withTimeout(15_000) { while (rowFor(url).downloadedBytes <= 0) delay(20) }
        engine.pause(running.id)
        val paused = await(url, DownloadState.Paused)
        assertTrue(File(paused.destinationPath!!).length() in 1 until data.size)
        engine.resume(running.id)
        val row = await(url, DownloadState.Done)
        assertArrayEquals(data, File(row.destinationPath!!).readBytes())
    }

    @Test
    fun serverErrorEndsInErrorOnceRetriesAreSpent() = runBlocking {
        // failGet makes every GET fail, and the row must end in Error with the status as its
        // message.
        val url = web.add("/busy.bin", TestServer.Entry(bytes(1000), "application/octet-stream", failGet = true))
        engine.enqueue(DownloadItem(url = url, fileName = "busy.bin"))
        // A segment of a several-connection download whose answers bring no bytes spends its retries too.
        val empty = web.add("/empty.mp4", TestServer.Entry(bytes(20_000), "video/mp4", emptyGet = true))
        engine.enqueue(DownloadItem(url = empty, fileName = "empty.mp4", audioUrl = web.add("/empty.m4a", TestServer.Entry(bytes(5000), "audio/mp4"))))
        // Sixty seconds leaves room for the engine's retries before it gives up.
        val row = await(url, DownloadState.Error, 60_000)
        assertEquals("HTTP 503", row.errorMessage)
        // Exactly six GETs without a Range reach this path before the row is marked Error.
        assertEquals(6, web.requests.count { it.path == "/busy.bin" && it.method == "GET" && it.getHeader("Range") == null })
        assertTrue(await(empty, DownloadState.Error, 60_000).errorMessage!!.startsWith("range body ended at byte"))
    }

    @Test
    fun queueRunsAtMostMaxAndHandsSlotsOnAfterPauseAndCancel() = runBlocking {
        // Three 400,000-byte files at 40,000 bytes per second take about ten seconds each, so none
        // finishes while slots are checked.
        engine.maxConcurrent = 1
        val urls = (1..3).map { web.add("/slow$it.bin", TestServer.Entry(bytes(400_000), "application/octet-stream", bytesPerSec = 40_000)) }
        urls.forEach { engine.enqueue(DownloadItem(url = it, fileName = it.substringAfterLast('/'))) }
        // The one running item, once it is the only one and is none of [not].
        suspend fun runningOne(vararg not: Long): DownloadItem = withTimeout(15_000) {
            var one: DownloadItem? = null
            while (one == null) {
                delay(20)
                one = dao.snapshotAll().filter { it.state == DownloadState.Running }.singleOrNull()?.takeIf { it.id !in not }
            }
            one
        }
        val first = runningOne()
        // After a short wait the other two must still be Queued, since only one slot exists.
        delay(300)
        assertEquals(2, dao.snapshotAll().count { it.state == DownloadState.Queued })
        // Pausing the first hands its slot to another item; cancelling that one hands it to the
        // third and deletes the cancelled row.
        engine.pause(first.id)
        await(first.url, DownloadState.Paused)
        val second = runningOne(first.id)
        engine.cancel(second.id)
        val third = runningOne(first.id, second.id)
        withTimeout(5000) { while (dao.snapshotAll().any { it.id == second.id }) delay(20) }
        // With two slots the resumed first item runs beside the third, and the third must still
        // report a positive live speed.
        engine.maxConcurrent = 2
        engine.resume(first.id)
        await(first.url, DownloadState.Running)
        withTimeout(5000) { while ((engine.liveSpeeds.value[third.id] ?: 0) <= 0) delay(20) }
    }

    @Test
    fun bandwidthCapBoundsTheRate() = runBlocking {
        // At 100,000 bytes per second, 250,000 bytes take at least about 2.5 seconds; the measured
        // rate may exceed the cap by up to a quarter.
        engine.bandwidthBucket.setRate(100_000)
        val url = web.add("/capped.bin", TestServer.Entry(bytes(250_000), "application/octet-stream"))
        val t0 = System.nanoTime()
        engine.enqueue(DownloadItem(url = url, fileName = "capped.bin"))
        await(url, DownloadState.Done)
        val rate = 250_000 / ((System.nanoTime() - t0) / 1e9)
        assertTrue("rate $rate", rate < 100_000 * 1.25)
    }

    @Test
    fun controlsRenameRemoveRetryAndClear() = runBlocking {
        val ok1 = web.add("/ok1.txt", TestServer.Entry(bytes(3000), "text/plain"))
        val ok2 = web.add("/ok2.txt", TestServer.Entry(bytes(3000), "text/plain"))
        // A random path never added to the server makes a download that fails.
        val bad = server500()
        listOf(ok1, ok2, bad).forEach { engine.enqueue(DownloadItem(url = it, fileName = it.substringAfterLast('/'))) }
        val a = await(ok1, DownloadState.Done)
        val b = await(ok2, DownloadState.Done)
        val e = await(bad, DownloadState.Error)
        // Renaming moves the file: the new name exists and the old path is gone.
        engine.rename(a.id, "renamed.txt")
        withTimeout(5000) { while (dao.byId(a.id)!!.fileName != "renamed.txt") delay(20) }
        assertTrue(File(downloads, "renamed.txt").exists())
        assertFalse(File(a.destinationPath!!).exists())
        // deleteFile false keeps the file on disk while the row goes; true removes both.
        engine.remove(a.id, deleteFile = false)
        engine.remove(b.id, deleteFile = true)
        withTimeout(5000) { while (dao.byId(b.id) != null || dao.byId(a.id) != null) delay(20) }
        assertTrue(File(downloads, "renamed.txt").exists())
        assertFalse(File(b.destinationPath!!).exists())
        web.add("/never.bin", TestServer.Entry(bytes(2000), "application/octet-stream"))
        // Points the failed row at a URL that now serves content, so retry can finish it.
        dao.update(e.copy(url = web.server.url("/never.bin").toString()))
        engine.retry(e.id)
        val retried = await(web.server.url("/never.bin").toString(), DownloadState.Done)
        // clearCompleted removes finished rows but leaves their files.
        engine.clearCompleted()
        withTimeout(5000) { while (dao.byId(retried.id) != null) delay(20) }
        assertTrue(File(retried.destinationPath!!).exists())
        engine.enqueue(DownloadItem(url = server500(), fileName = "x"))
        withTimeout(15_000) { while (dao.byState(DownloadState.Error).isEmpty()) delay(20) }
        // clearFailed removes the new failed row, and since every other row is already gone the
        // table ends up empty.
        engine.clearFailed()
        withTimeout(5000) { while (dao.snapshotAll().isNotEmpty()) delay(20) }
    }

    /**
     * The random suffix gives each failing item its own URL, since rowFor and await find rows by
     * URL.
     */
    private fun server500() = web.server.url("/missing-${Random.nextInt(1_000_000)}").toString()

    @Test
    fun destinationFolderFromSettingsReceivesFiles() = runBlocking {
        val dir = File(ctx.filesDir, "picked").apply { mkdirs() }
        // The setting is read asynchronously, so a new engine is made and polled until it holds
        // the tree URI.
        SettingsStore(ctx).setDestTreeUri(Uri.fromFile(dir).toString())
        val other = DownloadEngine(ctx, dao)
        withTimeout(5000) { while (other.destinationTreeUri == null) delay(20) }
        val url = web.add("/tree.bin", TestServer.Entry(bytes(4000), "application/octet-stream"))
        other.enqueue(DownloadItem(url = url, fileName = "tree.bin"))
        assertEquals(File(dir, "tree.bin").absolutePath, await(url, DownloadState.Done).destinationPath)
        // Clearing the setting must bring the engine's destinationTreeUri back to null.
        SettingsStore(ctx).setDestTreeUri(null)
        withTimeout(5000) { while (other.destinationTreeUri != null) delay(20) }
        assertNull(other.destinationTreeUri)
        other.shutdown()
    }
}
