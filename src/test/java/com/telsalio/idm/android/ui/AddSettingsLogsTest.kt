/*
 * Drives MainActivity's Compose screens under Robolectric. It covers the Add screen's queue, page
 * scan and format probe, opening Add from shared text, the Settings limits slider and a browser
 * toggle, and the logs screen's filter, search, copy and clear. An empty compose rule is paired
 * with ActivityScenario launches, and each test starts with onboarding marked done so the main
 * screen opens directly. Download requests are checked as DownloadService intents, which
 * Robolectric records without running, drained through services() and awaited by action.
 */
package com.telsalio.idm.android.ui

import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onSiblings
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.telsalio.idm.android.MainActivity
import com.telsalio.idm.android.browser.BrowserPrefs
import com.telsalio.idm.android.download.DownloadService
import com.telsalio.idm.android.download.TestServer
import com.telsalio.idm.android.logs.LogRing
import com.telsalio.idm.android.settings.SettingsStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddSettingsLogsTest {
    /**
     * The port the streaming-host proxy listens on. It must match the proxy the test run is
     * configured to use.
     */
    companion object { const val PROXY_PORT = 18931 }

    /**
     * Has no activity of its own; it finds the Compose content of activities started through
     * ActivityScenario in launch.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Runs before each launch, so the main screen appears instead of onboarding.
     */
    @Before fun skipOnboarding() = runBlocking { SettingsStore(app).setOnboardingDone(true) }

    /**
     * A missing node makes assertExists throw, and runCatching turns that into false.
     */
    private fun shown(text: String) = runCatching { compose.onNodeWithText(text, substring = true).assertExists() }.isSuccess

    private fun services(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    /** Waits for the started services until one has [action]; the others are dropped. */
    private fun awaitService(action: String): Intent {
        var found: Intent? = null
        // Each poll drains the queue, so intents with other actions seen before the match are
        // lost. waitUntil fails after 15 s.
        compose.waitUntil(15_000) { found = services().firstOrNull { it.action == action }; found != null }
        return found!!
    }

    /**
     * Waits for the Open menu button as a sign the UI is up. Given a screen, it then opens the
     * menu, waits for that entry and clicks it.
     */
    private fun launch(intent: Intent? = null, screen: String? = null): ActivityScenario<MainActivity> {
        // A given intent, such as a share intent, is launched as is; otherwise the activity is
        // launched plainly.
        val scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent)
        compose.waitUntil(5000) { runCatching { compose.onNodeWithContentDescription("Open menu").assertExists() }.isSuccess }
        if (screen != null) {
            compose.onNodeWithContentDescription("Open menu").performClick()
            compose.waitUntil(5000) { runCatching { compose.onNodeWithText(screen).assertExists() }.isSuccess }
            compose.onNodeWithText(screen).performClick()
        }
        return scenario
    }

    /**
     * Types into the one editable field, waits until the button label appears, then clicks it.
     * With more than one editable field, onNode would fail.
     */
    private fun typeAndSubmit(url: String, label: String) {
        compose.onNode(hasSetTextAction()).performTextInput(url)
        compose.waitUntil(5000) { shown(label) }
        compose.onNodeWithText(label).performClick()
    }

    @Test
    fun addQueuesAFileScansAPageAndRefusesAnEmptyLink() {
        val web = TestServer()
        // Only the URL matters here, since the test checks the intent, not a download.
        val file = web.add("/big.zip", TestServer.Entry(ByteArray(10), "application/zip"))
        // Two file links and one .html link, so the scan is expected to list only the pdf and the
        // mp3, as the Download 1 of 2 label reflects.
        val page = web.add("/list.html", TestServer.Entry(
            "<a href=\"a.pdf\">a</a> <a href=\"b.mp3\">b</a> <a href=\"next.html\">n</a>".toByteArray(), "text/html"))
        launch(screen = "Add").use {
            // Discards intents started while the activity came up.
            services()
            // Submitting an empty field must show a prompt and start no enqueue.
            compose.onNodeWithText("Add to queue").performClick()
            compose.waitUntil(5000) { shown("Enter a link") }
            assertTrue(services().none { it.action == DownloadService.ACTION_ENQUEUE })
            typeAndSubmit(file, "Add to queue")
            assertEquals(file, awaitService(DownloadService.ACTION_ENQUEUE).getStringExtra(DownloadService.EXTRA_URL))
        }
        launch(screen = "Add").use {
            typeAndSubmit(page, "Scan page for files")
            compose.waitUntil(15_000) { shown("b.mp3") }
            // Both links start selected. Clicking a.pdf deselects it, which leaves one of two, so
            // only b.mp3 is queued.
            compose.onNodeWithText("a.pdf").performClick()
            compose.onNodeWithText("Download 1 of 2").performClick()
            val queued = awaitService(DownloadService.ACTION_ENQUEUE)
            assertEquals(web.server.url("/b.mp3").toString(), queued.getStringExtra(DownloadService.EXTRA_URL))
            // awaitService took the one enqueue, and no second one may follow.
            assertTrue(services().none { it.action == DownloadService.ACTION_ENQUEUE })
        }
        web.server.shutdown()
    }

    @Test
    fun probeOfAStreamingSiteShowsItsErrorOrListsFormatsAndAPickIsQueued() {
        // The streaming host is answered by a proxy on this machine (pom.xml's http_proxy).
        val proxy = MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = when (request.requestLine) {
                    "GET http://www.reddit.com/clip.html HTTP/1.1" -> MockResponse().setHeader("Content-Type", "text/html")
                        .setBody("<html><head><title>Clip page</title></head><body><video src=\"clip.mp4\"></video></body></html>")
                    else -> MockResponse().setResponseCode(404)
                }
            }
            start(java.net.InetAddress.getByName("127.0.0.1"), PROXY_PORT)
        }
        launch(screen = "Add").use {
            // The first probe targets a missing page, so the UI is expected to show the 404 error.
            typeAndSubmit("http://www.reddit.com/gone.html", "Probe formats")
            compose.waitUntil(60_000) { shown("404") }
            // Replaces the field's text rather than appending to it.
            compose.onNode(hasSetTextAction()).performTextReplacement("http://www.reddit.com/clip.html")
            compose.onNodeWithText("Probe formats").performClick()
            // The page title appears once formats are listed.
            compose.waitUntil(60_000) { shown("Clip page") }
            services()
            // The format whose label contains MP4 is expected to carry the video src resolved
            // against the page.
            compose.onNodeWithText("MP4", substring = true).performClick()
            val queued = awaitService(DownloadService.ACTION_ENQUEUE)
            assertEquals("http://www.reddit.com/clip.mp4", queued.getStringExtra(DownloadService.EXTRA_URL))
        }
        proxy.shutdown()
    }

    @Test
    fun sharedLinkOpensAddWithTheKnownVideoHostsLink() {
        // The shared text holds two links. The Add screen is expected to show the video host's
        // link, not the first link.
        val send = Intent(app, MainActivity::class.java).apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, "look\nhttp://127.0.0.1/page\nhttps://youtu.be/abc123")
        }
        launch(send).use {
            compose.waitUntil(5000) { shown("Probe formats") }
            compose.onNodeWithText("https://youtu.be/abc123").assertExists()
        }
    }

    @Test
    fun settingsStoreAndApplyLimitsAndBrowserToggles() {
        launch(screen = "Settings").use {
            compose.waitUntil(5000) { shown("Downloads at once") }
            services()
            // The first node with a SetProgress action is used as the Downloads at once slider.
            val slider = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            // The value 6 must reach both the engine, as a set-limits intent, and the store.
            slider.performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
            val limits = awaitService(DownloadService.ACTION_SET_LIMITS)
            assertEquals(6, limits.getIntExtra(DownloadService.EXTRA_MAX_CONCURRENT, 0))
            compose.waitUntil(5000) { runBlocking { SettingsStore(app).maxConcurrent.first() } == 6 }
            // At its end the slider gives the store's most, 8, to the store and the engine alike.
            val end = slider.fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].range.endInclusive
            slider.performSemanticsAction(SemanticsActions.SetProgress) { it(end) }
            assertEquals(8, awaitService(DownloadService.ACTION_SET_LIMITS).getIntExtra(DownloadService.EXTRA_MAX_CONCURRENT, 0))
            compose.waitUntil(5000) { runBlocking { SettingsStore(app).maxConcurrent.first() } == 8 }
            // Reads the current value first, so the check holds whichever way the toggle starts.
            val before = runBlocking { BrowserPrefs(app).dnt.first() }
            compose.onNodeWithText("Send Do Not Track").performScrollTo().performClick()
            compose.waitUntil(5000) { runBlocking { BrowserPrefs(app).dnt.first() } != before }
        }
    }

    @Test
    fun logsFilterSearchCopyClearAndBackToDownloads() {
        // Cleared so the buffer holds these three lines and whatever else is logged meanwhile.
        LogRing.clear()
        LogRing.i("LogsTest", "alpha info")
        LogRing.w("LogsTest", "beta warning")
        LogRing.e("LogsTest", "gamma error")
        launch().use {
            // The overflow button is found by its content description.
            compose.onNodeWithContentDescription("更多").performClick()
            compose.waitUntil(5000) { shown("Application logs") }
            compose.onNodeWithText("Application logs").performClick()
            compose.waitUntil(5000) { shown("gamma error") }
            // Warn hides the error line and keeps the warning, so the filter shows one level
            // rather than a minimum level.
            compose.onNodeWithText("Warn").performClick()
            compose.waitUntil(5000) { !shown("gamma error") }
            assertTrue(shown("beta warning"))
            compose.onNodeWithText("All").performClick()
            // The search toggle is the top bar's one button without a label.
            compose.onNodeWithContentDescription("Copy all to clipboard").onSiblings()
                .filterToOne(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)).performClick()
            compose.waitUntil(5000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            // The upper-case query still finds "gamma error", so search ignores case.
            compose.onNode(hasSetTextAction()).performTextInput("GAMMA")
            compose.waitUntil(5000) { !shown("alpha info") }
            // Copies only the lines the search left: one line, ending with the error.
            compose.onNodeWithContentDescription("Copy all to clipboard").performClick()
            val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
            assertTrue(clip, clip.endsWith("E/LogsTest: gamma error") && clip.lines().size == 1)
            compose.onNodeWithContentDescription("Clear logs").performClick()
            // Clear empties the shared LogRing as well as the screen.
            compose.waitUntil(5000) { LogRing.lines.value.isEmpty() && !shown("gamma error") }
            compose.onNodeWithContentDescription("Back").performClick()
            // Back returns to the downloads list, which shows its empty message here.
            compose.waitUntil(5000) { shown("No downloads") }
        }
    }
}
