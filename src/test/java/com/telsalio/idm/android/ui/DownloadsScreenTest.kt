/*
 * Checks the downloads list screen under Robolectric by inserting download rows straight into the
 * database and reading what the list shows. Setup prepares the download engine, empties the
 * downloads table and waits for the empty-list text, so each test starts from a blank list. Taps,
 * sheets and menus are expected to act through intents: service intents to DownloadService for
 * pause, remove and clear, and a view intent to open a finished file. The helpers pull these from
 * Robolectric's records. One test also runs the service on a captured intent so that the list's
 * reaction can be seen.
 */
package com.telsalio.idm.android.ui

import android.app.Application
import android.content.Intent
import android.os.Environment
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.longClick
import androidx.test.core.app.ApplicationProvider
import com.telsalio.idm.android.MainActivity
import com.telsalio.idm.android.download.DownloadEngine
import com.telsalio.idm.android.download.DownloadService
import com.telsalio.idm.android.settings.SettingsStore
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.DownloadItem
import com.telsalio.idm.android.storage.DownloadState
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val dao = AppDatabase.get(app).downloads()

    @Before fun showDownloads() = runBlocking {
        DownloadEngine.forContext(app)
        // Empties the table so that only rows inserted by the test are listed.
        dao.deleteAll()
        SettingsStore(app).setOnboardingDone(true)
        // Waits for the empty-list text, which also shows the main UI is past onboarding.
        compose.waitUntil(5000) { runCatching { compose.onNodeWithText("No downloads", substring = true).assertExists() }.isSuccess }
    }

    /**
     * Inserts one row. done defaults to total, so a row counts as complete unless a smaller count
     * is given. The default 10,240 bytes shows as 10.0 KB (10,240 / 1,024).
     */
    private fun row(name: String, state: DownloadState, total: Long = 10_240, done: Long = total, created: Long = 0, path: String? = null) =
        runBlocking {
            dao.insert(DownloadItem(url = "http://127.0.0.1/$name", fileName = name, state = state, totalBytes = total,
                downloadedBytes = done, createdAt = created, destinationPath = path))
        }

    private fun shown(text: String) = runCatching { compose.onNodeWithText(text, substring = true).assertExists() }.isSuccess

    /** The next started service (or activity) intent with [action], skipping the launch's own. */
    private fun nextServiceIntent(action: String): Intent =
        generateSequence { shadowOf(app).nextStartedService }.first { it.action == action }

    private fun nextActivityIntent(action: String): Intent =
        generateSequence { shadowOf(app).nextStartedActivity }.first { it.action == action }

    @Test
    fun listShowsRowsWithTheirStates() {
        row("movie.mp4", DownloadState.Done)
        row("song.mp3", DownloadState.Running, done = 5120)
        row("paper.pdf", DownloadState.Error)
        // paper.pdf is inserted last. Once it is shown, the other rows are taken as rendered too.
        compose.waitUntil(5000) { shown("paper.pdf") }
        compose.onNodeWithText("Done · 10.0 KB", substring = true).assertExists()
        // A running row shows done over total: 5,120 of 10,240 bytes reads as 5.0 KB / 10.0 KB.
        compose.onNodeWithText("Downloading · 5.0 KB / 10.0 KB", substring = true).assertExists()
        compose.onNodeWithText("Error", substring = true).assertExists()
    }

    @Test
    fun searchTypeFilterAndSortNarrowAndOrder() {
        // The creation times list b-clip before a-clip, the reverse of name order, so the sort
        // check can tell the two orders apart.
        row("b-clip.mp4", DownloadState.Done, created = 1)
        row("a-clip.mp4", DownloadState.Done, created = 2)
        row("notes.pdf", DownloadState.Done, created = 3)
        compose.waitUntil(5000) { shown("notes.pdf") }
        // The type filter button is found by its content description. Choosing Video hides
        // notes.pdf.
        compose.onNodeWithContentDescription("类型").performClick()
        compose.onNodeWithText("Video", substring = true).performClick()
        compose.waitUntil(5000) { !shown("notes.pdf") }
        compose.onNodeWithContentDescription("排序").performClick()
        compose.onNodeWithText("Name A → Z", substring = true).performClick()
        compose.waitForIdle()
        // Reads each row's y on screen. A smaller y is higher up, so a-clip must come first.
        val y = { n: String -> compose.onNodeWithText(n).fetchSemanticsNode().positionInRoot.y }
        assertTrue(y("a-clip.mp4") < y("b-clip.mp4"))
        compose.onNodeWithContentDescription("搜索").performClick()
        // Typing "b-" must keep b-clip.mp4 and hide a-clip.mp4.
        compose.onNode(hasSetTextAction()).performTextInput("b-")
        compose.waitUntil(5000) { !shown("a-clip.mp4") }
        assertTrue(shown("b-clip.mp4"))
    }

    @Test
    fun tapOpensDoneFileOrSheetAndLongPressSelects() {
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        // Robolectric keeps the public Download folder outside its external storage root; put it back inside.
        ShadowEnvironment.setExternalStorageDirectory(downloads.parentFile!!.toPath())
        val file = File(downloads, "open-me.mp4").apply { writeText("x") }
        row("open-me.mp4", DownloadState.Done, path = file.absolutePath)
        row("busy.zip", DownloadState.Running, done = 100)
        compose.waitUntil(5000) { shown("busy.zip") }
        compose.onNodeWithText("open-me.mp4").performClick()
        // Tapping a finished row that has a path opens the file with a view intent.
        val view = nextActivityIntent(Intent.ACTION_VIEW)
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The file is offered as a content URI under the app's file provider, with the MIME type
        // matching the .mp4 name.
        assertEquals("content://com.telsalio.idm.android.fileprovider/downloads/open-me.mp4", view.data.toString())
        assertEquals("video/mp4", view.type)
        compose.onNodeWithText("busy.zip").performClick()
        // Tapping a running row opens its sheet instead. "Copy URL" marks the sheet as open.
        compose.waitUntil(5000) { shown("Copy URL") }
        compose.onNodeWithText("Pause").performClick()
        val pause = nextServiceIntent(DownloadService.ACTION_PAUSE)
        // The pause intent must carry the row's database id in EXTRA_ID.
        assertEquals(runBlocking { dao.snapshotAll() }.single { it.fileName == "busy.zip" }.id, pause.getLongExtra(DownloadService.EXTRA_ID, -1))
        // The sheet closes after Pause.
        compose.waitUntil(5000) { !shown("Copy URL") }
        // A long press starts selection with one item.
        compose.onNodeWithText("open-me.mp4").performTouchInput { longClick() }
        compose.waitUntil(5000) { shown("1 selected") }
    }

    @Test
    fun sheetRemoveAndClearCompletedReachTheService() {
        row("keep.bin", DownloadState.Paused, done = 10)
        row("done1.bin", DownloadState.Done)
        row("gone.bin", DownloadState.Error)
        compose.waitUntil(5000) { shown("gone.bin") }
        compose.onNodeWithText("gone.bin").performClick()
        compose.onNodeWithText("Remove from list").performClick()
        val remove = nextServiceIntent(DownloadService.ACTION_REMOVE)
        // The remove intent must name the tapped row by its id.
        assertEquals(runBlocking { dao.snapshotAll() }.single { it.fileName == "gone.bin" }.id, remove.getLongExtra(DownloadService.EXTRA_ID, -1))
        // The overflow menu is found by its content description and holds "Clear completed".
        compose.onNodeWithContentDescription("更多").performClick()
        compose.onNodeWithText("Clear completed").performClick()
        val clear = nextServiceIntent(DownloadService.ACTION_CLEAR_COMPLETED)
        // Robolectric only records started services and does not run them, so the captured intent
        // is delivered to a service built here to make the clearing happen.
        Robolectric.buildService(DownloadService::class.java, clear).create().startCommand(0, 1)
        compose.waitUntil(5000) { !shown("done1.bin") }
        // The paused and failed rows stay. Only the finished row goes.
        assertTrue(shown("keep.bin") && shown("gone.bin"))
    }
}
