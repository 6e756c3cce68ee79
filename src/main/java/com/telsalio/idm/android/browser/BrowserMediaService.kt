/*
 * Posts an ongoing, low-importance notification and promotes itself to a media-playback foreground
 * service, all inside onCreate. start() uses startForegroundService, which obliges the service to
 * call startForeground soon afterwards; onCreate does that on the first start, after making sure
 * its notification channel exists. Binding returns null, and stop() ends the service.
 */
package com.telsalio.idm.android.browser

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.telsalio.idm.android.R

/**
 * Foreground service of type mediaPlayback that keeps the tabs' audio going while the app is in
 * the background; MainActivity starts it on leaving the app and stops it on return.
 */
class BrowserMediaService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val mgr = getSystemService(NotificationManager::class.java)
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
            mgr.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Browser audio", NotificationManager.IMPORTANCE_LOW))
        }
        // Null when the package has no launcher activity, and the notification then has no tap
        // action. FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
        val open = packageManager.getLaunchIntentForPackage(packageName)?.let {
            PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_headphones)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("Browser audio keeps playing")
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        // The type passed here must be one of the foregroundServiceType values declared for this
        // service in the manifest.
        startForeground(NOTIF_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
    }

    companion object {
        const val CHANNEL_ID = "browser_media"
        /**
         * A foreground notification id must not be zero.
         */
        const val NOTIF_ID = 1002

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, BrowserMediaService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, BrowserMediaService::class.java))
        }
    }
}
