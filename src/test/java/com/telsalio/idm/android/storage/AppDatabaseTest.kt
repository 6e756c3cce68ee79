/*
 * Checks the Room DAOs of AppDatabase on an in-memory database made for each test instance and
 * closed after each test. The tests cover download queue states, tab order and the active flag,
 * and the browser's other stores. The last test uses AppDatabase.get, the app's shared instance,
 * instead, to check that a Flow from observeAll emits again after an insert.
 */
package com.telsalio.idm.android.storage

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext(), AppDatabase::class.java
    ).build()

    @After fun close() = db.close()

    @Test
    fun downloadsQueueAndStates() = runBlocking {
        val dao = db.downloads()
        // insert returns the new row id, which is the key used below.
        val a = dao.insert(DownloadItem(url = "http://127.0.0.1/a", fileName = "a", createdAt = 1))
        val b = dao.insert(DownloadItem(url = "http://127.0.0.1/b", fileName = "b", createdAt = 2,
            audioUrl = "http://127.0.0.1/b.m4a", protocol = DownloadProtocol.HLS))
        // A progress write that lands after a pause leaves the pause in place.
        dao.updateState(a, DownloadState.Paused)
        dao.updateProgress(a, 50, 100, 7)
        // Whole rows are compared, so the written counts must land while Paused stays and every
        // other column keeps the constructor's value.
        assertEquals(DownloadItem(a, "http://127.0.0.1/a", "a", DownloadState.Paused, 100, 50, 1, 7), dao.byId(a))
        dao.markDone(a, "/x/a")
        dao.markError(b, "boom")
        assertEquals("/x/a", dao.byId(a)!!.destinationPath)
        assertEquals(DownloadState.Error, dao.byId(b)!!.state)
        assertEquals("boom", dao.byId(b)!!.errorMessage)
        assertEquals(DownloadProtocol.HLS, dao.byId(b)!!.protocol)
        // With one row Done and the other Error, pending is empty, so neither state counts as
        // pending.
        assertEquals(emptyList<DownloadItem>(), dao.pending())
        dao.updateState(b, DownloadState.Paused)
        // A Paused row does count as pending.
        assertEquals(listOf(b), dao.pending().map { it.id })
        // Only Done rows are removed, so b stays because it is Paused.
        dao.deleteByState(DownloadState.Done)
        assertNull(dao.byId(a))
        assertEquals(listOf(b), dao.snapshotAll().map { it.id })
    }

    @Test
    fun tabsActiveAndSnapshotOrder() = runBlocking {
        val dao = db.tabs()
        // upsert returns the row id.
        val old = dao.upsert(TabEntry(url = "u1", title = "t1", lastVisitedAt = 1))
        val recent = dao.upsert(TabEntry(url = "u2", title = "t2", lastVisitedAt = 5))
        val pinned = dao.upsert(TabEntry(url = "u3", title = "t3", lastVisitedAt = 0, pinned = true))
        // The pinned tab comes first despite the oldest visit time, then the rest by newest visit:
        // 5 before 1.
        assertEquals(listOf(pinned, recent, old), dao.snapshot().map { it.id })
        dao.setActive(old)
        // clearActive sits between the two setActive calls, so the check does not depend on
        // setActive clearing other tabs.
        dao.clearActive()
        dao.setActive(recent)
        assertEquals(listOf(recent), dao.snapshot().filter { it.isActive }.map { it.id })
    }

    @Test
    fun bookmarks() = runBlocking {
        val dao = db.bookmarks()
        dao.upsert(BookmarkEntry(url = "https://a.test/docs", title = "Docs"))
        dao.upsert(BookmarkEntry(url = "https://b.test/", title = "Other", folder = "f"))
        assertTrue(dao.isBookmarked("https://a.test/docs"))
        // search("doc") matches only the first entry, through its title or its URL.
        assertEquals(listOf("Docs"), dao.search("doc").map { it.title })
        // Only the named folder is listed; the bookmark without a folder adds none.
        assertEquals(listOf("f"), dao.observeFolders().first())
        dao.removeByUrl("https://a.test/docs")
        assertFalse(dao.isBookmarked("https://a.test/docs"))
    }

    @Test
    fun history() = runBlocking {
        val dao = db.history()
        dao.upsert(HistoryEntry(url = "https://a.test/1", title = "One", visitedAt = 10))
        dao.upsert(HistoryEntry(url = "https://a.test/2", title = "Two", visitedAt = 20, faviconUrl = "f"))
        // A touch with a null favicon keeps the stored one, which is why the next check expects
        // "f".
        dao.touch("https://a.test/2", "Two!", null, 30)
        val two = dao.byUrl("https://a.test/2")!!
        assertEquals("Two!" to "f", two.title to two.faviconUrl)
        // Newest visit first: Two! at 30 comes before One at 10.
        assertEquals(listOf("Two!", "One"), dao.search("a.test").map { it.title })
        // Removes the entry touched at 30 and keeps the one visited at 10.
        dao.deleteSince(25)
        assertEquals(listOf("One"), dao.mostRecent().map { it.title })
        dao.clear()
        assertEquals(0, dao.observeRecent().first().size)
    }

    @Test
    fun readingListUnreadAndMarkRead() = runBlocking {
        val dao = db.readingList()
        dao.upsert(ReadingListEntry(url = "u", title = "t"))
        // A new entry is unread, and single fails unless exactly one is.
        val id = dao.observeUnread().first().single().id
        dao.markRead(id)
        assertEquals(0, dao.observeUnread().first().size)
        // markRead keeps the row, so the full list still holds it.
        assertEquals(1, dao.observeAll().first().size)
    }

    @Test
    fun permissionGrantsKeyedByOriginAndResource() = runBlocking {
        val dao = db.permissionGrants()
        dao.upsert(PermissionGrant("https://a.test", "camera", true))
        dao.upsert(PermissionGrant("https://a.test", "mic", false))
        // The same origin and resource replace the earlier grant instead of adding a row, which
        // leaves two rows.
        dao.upsert(PermissionGrant("https://a.test", "camera", false))
        assertEquals(false, dao.lookup("https://a.test", "camera")!!.granted)
        assertEquals(2, dao.observeAll().first().size)
        assertNull(dao.lookup("https://b.test", "camera"))
    }

    @Test
    fun passwordsEnginesPages() = runBlocking {
        // Only lookup by origin is checked, and the cipher and IV are stored as given.
        db.savedPasswords().upsert(SavedPassword(origin = "https://a.test", username = "u", passwordCipher = "c", passwordIv = "i"))
        assertEquals(listOf("u"), db.savedPasswords().byOrigin("https://a.test").map { it.username })
        // Lookup is by keyword, and an unknown keyword gives null.
        db.customEngines().upsert(CustomEngineEntry(name = "W", keyword = "w", urlTemplate = "https://w.test/?q=%s"))
        assertEquals("W", db.customEngines().byKeyword("w")!!.name)
        assertNull(db.customEngines().byKeyword("x"))
        db.savedPages().upsert(SavedPage(url = "u", title = "t", mhtmlPath = "/p"))
        assertEquals(listOf("/p"), db.savedPages().observeAll().first().map { it.mhtmlPath })
    }

    @Test
    fun flowEmitsAgainAfterWriteOnAppDatabase() = runBlocking {
        // Uses AppDatabase.get, not the in-memory db above. The checks therefore look only for
        // this URL, never at list sizes.
        val dao = AppDatabase.get(ApplicationProvider.getApplicationContext()).downloads()
        // take(2) collects the first emission and the next one and then ends. The 10 s timeout
        // fails the test if the second never comes.
        val emissions = async { withTimeout(10_000) { dao.observeAll().take(2).toList() } }
        // Gives the collector time to receive its first list before the insert, so that first list
        // is expected to lack the new row.
        kotlinx.coroutines.delay(300)
        dao.insert(DownloadItem(url = "http://127.0.0.1/f", fileName = "f"))
        val lists = emissions.await()
        assertEquals(false, lists.first().any { it.url == "http://127.0.0.1/f" })
        assertEquals(true, lists.last().any { it.url == "http://127.0.0.1/f" })
    }
}
