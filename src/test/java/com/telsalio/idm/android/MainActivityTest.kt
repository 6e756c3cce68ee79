/*
 * Drives MainActivity under Robolectric and checks what the app does around launch. The checks
 * cover onboarding that shows only until it is dismissed, saved limits that reach the download
 * service, a background-audio service tied to leaving and resuming, schedule alarms that resume
 * and pause downloads, and the update notification. Side effects are observed through Robolectric
 * shadows of the application, alarm manager and notification manager rather than through mocks.
 * Tests write settings through one shared SettingsStore before launching, and call services() once
 * first to throw away intents left over from earlier work.
 */
package com.telsalio.idm.android

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.telsalio.idm.android.browser.BrowserMediaService
import com.telsalio.idm.android.download.DownloadService
import com.telsalio.idm.android.download.TestServer
import com.telsalio.idm.android.scheduler.SchedulerKickoff
import com.telsalio.idm.android.settings.SettingsStore
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.update.UpdateChecker
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * An empty rule is used because each test launches MainActivity itself through
     * ActivityScenario; the rule then finds whatever Compose content that activity sets.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val store = SettingsStore(app)

    // The database outlives a test class under Robolectric: start from an empty list.
    @Before fun emptyList() = runBlocking { AppDatabase.get(app).downloads().deleteAll() }

    /**
     * assertExists throws when no node contains the text, and runCatching turns that into false,
     * so the helper can serve as a waitUntil condition and as a plain boolean check.
     */
    private fun shown(text: String) = runCatching { compose.onNodeWithText(text, substring = true).assertExists() }.isSuccess

    /**
     * The shadow returns each started-service intent once and then null, so draining it yields
     * only intents started since the previous call.
     */
    private fun services(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    @Test
    fun onboardingOnFirstRunOnlyThenDownloadsAndDrawer() {
        // With the flag cleared the first launch must show onboarding; the second launch in this
        // test then shows whether tapping "Get started" stored the flag.
        runBlocking { store.setOnboardingDone(false) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(5000) { shown("Get started") }
            compose.onNodeWithText("Get started").performClick()
            compose.waitUntil(5000) { shown("No downloads") }
        }
        // A fresh launch reads the stored flag again, so onboarding must not appear and the
        // download list shows directly.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(5000) { shown("No downloads") }
            assertEquals(false, shown("Get started"))
            compose.onNodeWithContentDescription("Open menu").performClick()
            // Waits for the drawer header text before counting, so the drawer's own "Downloads"
            // entry is composed.
            compose.waitUntil(5000) { shown("Fame IDM") }
            // The drawer lists its entry beside the screen's own title.
            assertEquals(2, compose.onAllNodesWithText("Downloads").fetchSemanticsNodes().size)
        }
    }

    @Test
    fun savedLimitsReachTheServiceAtLaunch() {
        runBlocking {
            store.setOnboardingDone(true)
            store.setMaxConcurrent(5)
            store.setConnectionsPerFile(4)
            store.setBandwidthBps(64_000)
        }
        // Drains intents queued before launch so the wait below sees only what this launch sends.
        services()
        ActivityScenario.launch(MainActivity::class.java).use {
            val sent = mutableListOf<Intent>()
            // Draining is destructive, so each poll appends to sent; the wait ends once both the
            // limits intent and the bandwidth intent have arrived, in either order.
            compose.waitUntil(5000) {
                sent += services()
                sent.any { it.action == DownloadService.ACTION_SET_LIMITS } && sent.any { it.action == DownloadService.ACTION_SET_BANDWIDTH }
            }
            // single fails if launch sent the limits intent twice, so this also checks that it is
            // sent exactly once.
            val limits = sent.single { it.action == DownloadService.ACTION_SET_LIMITS }
            assertEquals(5, limits.getIntExtra(DownloadService.EXTRA_MAX_CONCURRENT, 0))
            assertEquals(4, limits.getIntExtra(DownloadService.EXTRA_CONNS_PER_FILE, 0))
            assertEquals(64_000L, sent.single { it.action == DownloadService.ACTION_SET_BANDWIDTH }.getLongExtra(DownloadService.EXTRA_BANDWIDTH, 0))
        }
    }

    @Test
    fun leavingStartsBackgroundAudioServiceAndResumingStopsIt() {
        runBlocking { store.setOnboardingDone(true) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            services()
            // callActivityOnUserLeaving makes the activity receive its user-leaving callback,
            // which must start exactly one BrowserMediaService.
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(it) }
            assertEquals(1, services().count { it.component?.className == BrowserMediaService::class.java.name })
            scenario.moveToState(Lifecycle.State.STARTED)
            // Empties the stopped-service queue, so the only stop read after resuming is the one
            // that resuming causes.
            while (shadowOf(app).nextStoppedService != null) Unit
            scenario.moveToState(Lifecycle.State.RESUMED)
            assertEquals(BrowserMediaService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        }
    }

    @Test
    fun scheduleWindowResumesAtStartAndPausesAtEnd() {
        // Schedule times are in hhmm form, so 900 and 1730 mean 09:00 and 17:30, with the window
        // enabled.
        runBlocking { store.setSchedule(900, 1730, true) }
        SchedulerKickoff.enqueue(app)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // The app's own collector may be between its cancel and set: read the alarms the wait saw.
        var byTime = alarms.scheduledAlarms.associateBy { it.triggerAtTime }
        // Polls until the alarm trigger times equal the two times nextAt gives for the window's
        // start and end; keying by trigger time lets each one be fired individually.
        compose.waitUntil(5000) {
            byTime = alarms.scheduledAlarms.associateBy { it.triggerAtTime }
            byTime.keys == listOf(900, 1730).map { SchedulerKickoff.nextAt(it) }.toSet()
        }
        services()
        // Fires the start alarm and then the end alarm, idling the main looper so the broadcast is
        // handled, and records the single service action each one produces.
        val fired = listOf(900, 1730).map { hhmm ->
            byTime.getValue(SchedulerKickoff.nextAt(hhmm)).operation!!.send()
            shadowOf(android.os.Looper.getMainLooper()).idle()
            services().single().action
        }
        assertEquals(listOf(DownloadService.ACTION_RESUME_ALL, DownloadService.ACTION_PAUSE_ALL), fired)
        runBlocking { store.setSchedule(900, 1730, false) }
        // Disabling the schedule must cancel both alarms.
        compose.waitUntil(5000) { alarms.scheduledAlarms.isEmpty() }
    }

    @Test
    fun updateCheckerNotifiesForHigherVersionOnly() {
        val web = TestServer()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        try {
            // A feed that offers the build's own versionCode is not newer, so check must return
            // null and post nothing.
            UpdateChecker.feedUrl = web.add("/old.json", TestServer.Entry("""{"versionCode": ${BuildConfig.VERSION_CODE}, "versionName": "0.5.5"}""".toByteArray(), "application/json"))
            assertNull(UpdateChecker.check(app))
            assertNull(notifications.getNotification(UpdateChecker.NOTIF_ID))
            // A versionCode one higher counts as an update: check returns its versionName and
            // posts a notification under NOTIF_ID.
            UpdateChecker.feedUrl = web.add("/new.json", TestServer.Entry("""{"versionCode": ${BuildConfig.VERSION_CODE + 1}, "versionName": "9.9", "url": "http://127.0.0.1/fame-9.9.apk"}""".toByteArray(), "application/json"))
            assertEquals("9.9", UpdateChecker.check(app))
            val posted = notifications.getNotification(UpdateChecker.NOTIF_ID)
            assertEquals("Fame IDM 9.9 is available", shadowOf(posted).contentTitle)
            // savedIntent is the intent wrapped by the notification's PendingIntent; tapping it
            // must VIEW the APK URL from the feed.
            val tap = shadowOf(posted.contentIntent).savedIntent
            assertEquals(Intent.ACTION_VIEW to "http://127.0.0.1/fame-9.9.apk", tap.action to tap.dataString)
        } finally {
            // feedUrl is global state, so it is reset even on failure, before the server stops.
            UpdateChecker.feedUrl = null
            web.server.shutdown()
        }
    }
}
