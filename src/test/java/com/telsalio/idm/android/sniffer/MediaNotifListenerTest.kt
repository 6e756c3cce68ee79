/*
 * Follows a link from a posted media notification to a download request. MediaNotifListener finds
 * the link in the notification text and starts OverlayService with it. OverlayService draws a pill
 * only when overlay drawing is allowed, and tapping its label starts DownloadService with the
 * smart-download action and removes the pill. Robolectric only records started services, so
 * services() is called before each step to drain old intents, and again after it to see what that
 * step added.
 */
package com.telsalio.idm.android.sniffer

import android.app.Application
import android.app.Notification
import android.content.Intent
import android.os.Process
import android.service.notification.StatusBarNotification
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.telsalio.idm.android.download.DownloadService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class MediaNotifListenerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Each call empties Robolectric's queue of started-service intents, so it returns only those
     * started since the previous call.
     */
    private fun services(): List<Intent> = generateSequence { shadowOf(app).nextStartedService }.toList()

    private fun mediaNotification(pkg: String, text: String): StatusBarNotification {
        // Channel and title are fixed, and only the package and text vary between calls.
        val n = Notification.Builder(app, "media").setContentTitle("Playing").setContentText(text).build()
        // The id is always 1, so a repeat looks like an update of the same notification.
        return StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0, n, Process.myUserHandle(), null, System.currentTimeMillis())
    }

    @Test
    fun youtubeLinkOfAMediaNotificationIsOfferedOnceAndItsTapStartsTheSmartDownload() {
        val listener = Robolectric.buildService(MediaNotifListener::class.java).create().get()
        val link = "https://youtu.be/dQw4w9WgXcQ"
        // Discards intents started while the listener was created.
        services()
        listener.onNotificationPosted(mediaNotification("com.google.android.youtube", "Now playing $link"))
        val offer = services().single { it.component?.className == OverlayService::class.java.name }
        assertEquals(link, offer.getStringExtra(OverlayService.EXTRA_URL))
        // The app re-posts its notification on every position update: no second pill.
        listener.onNotificationPosted(mediaNotification("com.google.android.youtube", "Now playing $link"))
        // A second post of the same link starts no OverlayService.
        assertTrue(services().none { it.component?.className == OverlayService::class.java.name })
        // Without the overlay permission no pill is drawn.
        ShadowSettings.setCanDrawOverlays(false)
        // Built with the offer intent, so the service receives the URL extra through startCommand.
        Robolectric.buildService(OverlayService::class.java, offer).create().startCommand(0, 1)
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        assertTrue(wm.views.isEmpty())
        ShadowSettings.setCanDrawOverlays(true)
        Robolectric.buildService(OverlayService::class.java, offer).create().startCommand(0, 2)
        // The pill is expected to be the window manager's only view: a ViewGroup whose children
        // are all TextViews.
        val pill = wm.views.single() as ViewGroup
        val label = (0 until pill.childCount).map { pill.getChildAt(it) as TextView }.single { it.text == "Download this" }
        // Drained so only intents caused by the tap are seen below.
        services()
        label.performClick()
        val smart = services().single { it.action == DownloadService.ACTION_SMART_DOWNLOAD }
        assertEquals(link, smart.getStringExtra(DownloadService.EXTRA_URL))
        assertTrue(wm.views.isEmpty())
    }
}
