/*
 * Runs DownloadService end to end under Robolectric against a local TestServer. Limits and an
 * enqueue are sent as service intents, which Robolectric only records, so the test feeds each
 * recorded intent into onStartCommand of one created service. It then checks the engine that
 * DownloadEngine.forContext returns for the app, polls the shared database until the row is Done,
 * and polls the posted notification until its text reports Done.
 */
package com.telsalio.idm.android.download

import android.app.Application
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import com.telsalio.idm.android.storage.AppDatabase
import com.telsalio.idm.android.storage.DownloadState
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun serviceForwardsLimitsAndShowsProgressNotification() = runBlocking {
        val web = TestServer()
        // Seeded random bytes, so the payload is the same on every run.
        val url = web.add("/svc.bin", TestServer.Entry(Random(7).nextBytes(30_000), "application/octet-stream"))
        // Sent before the enqueue, so both intents are among those drained below and arrive in
        // that order.
        DownloadService.applyLimits(app, 2, 3)
        DownloadService.enqueue(app, url, "svc.bin")
        val service = Robolectric.buildService(DownloadService::class.java).create()
        // Drains each recorded start intent in start order into the single created service, with
        // startId fixed at 1.
        generateSequence { shadowOf(app).nextStartedService }.forEach { service.get().onStartCommand(it, 0, 1) }
        val engine = DownloadEngine.forContext(app)
        // Pairs are compared so one failure message shows both values.
        assertEquals(2 to 3, engine.maxConcurrent to engine.connectionsPerFile)
        val dao = AppDatabase.get(app).downloads()
        // Polls every 20 ms for this URL's row to reach Done. A row that ends in Error keeps
        // looping until the 15 s timeout throws.
        withTimeout(15_000) { while (dao.snapshotAll().firstOrNull { it.url == url }?.state != DownloadState.Done) delay(20) }
        // The notification is redrawn after the row's Done write, from the progress listener.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val n = withTimeout(15_000) {
            var shown = notifications.getNotification(DownloadService.NOTIF_ID)?.let { shadowOf(it) }
            // Only the first word of the content text is compared, so any detail after it is
            // ignored. A missing notification or a null text keeps the loop going.
            while (shown?.contentText?.toString()?.substringBefore(' ') != "Done") {
                delay(20)
                shown = notifications.getNotification(DownloadService.NOTIF_ID)?.let { shadowOf(it) }
            }
            shown
        }
        assertEquals("svc.bin", n.contentTitle)
        web.server.shutdown()
    }
}
