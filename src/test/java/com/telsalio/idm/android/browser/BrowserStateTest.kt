/*
 * Exercises BrowserState against the app's Room database: tab lifecycle and persistence, a tab
 * opened while saved tabs are still loading, media sniffing into candidates, and remembered site
 * permissions. Database writes happen off the main thread, so until() polls a condition every 20
 * ms, idling the main looper each round so posted work runs, and fails after ten seconds.
 * freshState() deletes every saved tab row first and waits until the new state has created its
 * first tab, so each test starts with one home tab. Each test shuts its states down when finished.
 */
package com.telsalio.idm.android.browser

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.telsalio.idm.android.download.TestServer
import com.telsalio.idm.android.storage.AppDatabase
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserStateTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    private suspend fun until(check: () -> Boolean) = withTimeout(10_000) {
        while (!check()) {
            shadowOf(Looper.getMainLooper()).idle()
            delay(20)
        }
    }

    private suspend fun freshState(): BrowserState {
        val dao = AppDatabase.get(ctx).tabs()
        dao.snapshot().forEach { dao.deleteById(it.id) }
        return BrowserState(ctx, BrowserPrefs(ctx)).also { s -> until { s.tabs.value.isNotEmpty() } }
    }

    @Test
    fun tabsOpenSwitchCloseUndoAndRestoreFromDatabase() = runBlocking {
        val s = freshState()
        val home = s.tabs.value.single()
        val dao = AppDatabase.get(ctx).tabs()
        // Each step's rows are written off the main thread; a person is slower than those writes.
        val activeInDb = { runBlocking { dao.snapshot().filter { it.isActive }.map { it.id } } }
        s.openInNewTab("http://127.0.0.1/a")
        // Waits until the newly opened tab, and only that tab, is active in the database before
        // the next step.
        until { activeInDb() == listOf(s.tabs.value.last().id) }
        s.openInNewTab("http://127.0.0.1/b")
        until { activeInDb() == listOf(s.tabs.value.last().id) }
        // drop(1) skips the home tab, leaving the two opened tabs in order.
        val (a, b) = s.tabs.value.drop(1)
        assertEquals(b.id, s.activeId.value)
        s.activate(a.id)
        until { activeInDb() == listOf(a.id) }
        // Closing a tab records its URL in recentlyClosed; undo puts it back at the end of the
        // list and makes it active.
        s.closeTab(b.id)
        assertEquals(listOf("http://127.0.0.1/b"), s.recentlyClosed.value.map { it.url })
        s.undoLastClose()
        assertEquals(listOf(home.url, a.url, b.url), s.tabs.value.map { it.url })
        val reopened = s.tabs.value.last()
        assertEquals(reopened.id, s.activeId.value)
        // Waits until all three URLs are stored and some row is active, so the restored state
        // below reads the complete set.
        until { runBlocking { dao.snapshot().map { it.url }.sorted() == listOf(home.url, a.url, b.url).sorted() && dao.snapshot().any { it.isActive } } }
        s.shutdown()
        // A new state over the same database must rebuild the three tabs and the active id.
        val restored = BrowserState(ctx, BrowserPrefs(ctx))
        until { restored.tabs.value.size == 3 }
        assertEquals(setOf(home.url, a.url, b.url), restored.tabs.value.map { it.url }.toSet())
        assertEquals(reopened.id, restored.activeId.value)
        restored.shutdown()
    }

    @Test
    fun tabOpenedWhileRestoringStaysOpenAndActive() = runBlocking {
        // After this the database holds just the home tab, which the next state begins to restore.
        freshState().shutdown()
        val s = BrowserState(ctx, BrowserPrefs(ctx))
        // This tab is opened before restoring finishes; afterwards it must still exist beside the
        // restored home tab and stay active.
        s.openInNewTab("http://127.0.0.1/early")
        val early = s.activeId.value
        until { s.tabs.value.size == 2 }
        assertEquals(setOf("fame://home", "http://127.0.0.1/early"), s.tabs.value.map { it.url }.toSet())
        assertEquals(early, s.activeId.value)
        s.shutdown()
    }

    @Test
    fun sniffedFindsBecomeDeduplicatedCandidatesAndMastersExpand() = runBlocking {
        val web = TestServer()
        // A master playlist listing two variants, 640x360 and 1280x720, with relative URLs.
        val master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nv360.m3u8\n" +
            "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nv720.m3u8\n"
        val masterUrl = web.add("/live/master.m3u8", TestServer.Entry(master.toByteArray(), "application/vnd.apple.mpegurl"))
        val s = freshState()
        val id = s.tabs.value.single().id
        val clip = web.server.url("/v/clip.mp4").toString()
        // The same clip seen again with a query string adds no second candidate, so the mp4 and
        // the mp3 give two.
        s.onNetworkSniffed(id, clip, "video/mp4", mapOf("Referer" to "http://127.0.0.1/page"))
        s.onJsSniffed(id, "$clip?session=2", "VIDEO", emptyMap())
        s.onJsSniffed(id, web.server.url("/a/song.mp3").toString(), "AUDIO", emptyMap())
        val tab = { s.tabs.value.single { it.id == id } }
        assertEquals(2, tab().candidates.size)
        // Expansion of the sniffed master runs in the background; the wait below looks for two
        // PLAYLIST candidates that carry a height.
        s.onNetworkSniffed(id, masterUrl, "application/vnd.apple.mpegurl", emptyMap())
        // A header that can't be sent makes the probe give no variants rather than fail.
        assertNull(HlsMasterProbe.expand(masterUrl, mapOf("X-Note" to "café")))
        until { tab().candidates.count { it.kind == MediaCandidate.Kind.PLAYLIST && it.height != null } == 2 }
        val heights = tab().candidates.mapNotNull { c -> c.height?.takeIf { c.kind == MediaCandidate.Kind.PLAYLIST } }
        assertEquals(setOf(360, 720), heights.toSet())
        // The variant's relative URL is resolved against the master's directory.
        assertEquals(web.server.url("/live/v720.m3u8").toString(), tab().candidates.first { it.height == 720 }.url)
        s.shutdown()
        web.server.shutdown()
    }

    @Test
    fun permissionAnsweredOnceIsStoredAndGivenWithoutPrompt() = runBlocking {
        val s = freshState()
        // Removes any stored grant so the first request has to prompt.
        AppDatabase.get(ctx).permissionGrants().deleteByOrigin("https://cam.test")
        val answers = mutableListOf<Boolean>()
        s.requestPermission("https://cam.test", listOf("camera", "mic")) { answers += it }
        until { s.permPrompt.value != null }
        // Answering the prompt calls the callback once with true, and the grant is then written
        // off the main thread.
        s.answerPermission(true)
        assertEquals(listOf(true), answers)
        until { runBlocking { AppDatabase.get(ctx).permissionGrants().lookup("https://cam.test", "mic") != null } }
        // With the grant stored, a second request is answered true without setting permPrompt.
        s.requestPermission("https://cam.test", listOf("camera", "mic")) { answers += it }
        until { answers.size == 2 }
        assertEquals(listOf(true, true), answers)
        assertNull(s.permPrompt.value)
        s.shutdown()
    }
}
