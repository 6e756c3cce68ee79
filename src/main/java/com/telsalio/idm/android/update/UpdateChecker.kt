package com.telsalio.idm.android.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationCompat
import com.telsalio.idm.android.BuildConfig
import com.telsalio.idm.android.R
import com.telsalio.idm.android.logs.LogRing
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Checks a release feed once per launch, off the main thread: a JSON object with `versionCode`,
 * `versionName` and `url`. A version above BuildConfig.VERSION_CODE is logged and shown as a
 * notification; a failure is only logged.
 */
object UpdateChecker {
    private const val TAG = "FameIdm.Update"
    const val CHANNEL_ID = "updates"
    const val NOTIF_ID = 1003

    /** The feed's address, a setting (system property `fame.update.feed`); unset, nothing is checked. */
    @Volatile var feedUrl: String? = System.getProperty("fame.update.feed")

    fun kickoff(ctx: Context) {
        val app = ctx.applicationContext
        Thread({ runCatching { check(app) }.onFailure { LogRing.w(TAG, "update check failed", it) } }, "update-check").start()
    }

    /** Returns the newer version's name when one was found and announced. */
    fun check(ctx: Context): String? {
        val url = feedUrl ?: return null.also { LogRing.i(TAG, "no release feed set") }
        val client = OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()
        val feed = client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw java.io.IOException("feed HTTP ${resp.code}")
            JSONObject(resp.body!!.string())
        }
        val code = feed.getInt("versionCode")
        if (code <= BuildConfig.VERSION_CODE) return null
        val name = feed.optString("versionName", code.toString())
        LogRing.i(TAG, "update available: $name ($code), running ${BuildConfig.VERSION_NAME}")
        // A tap opens the release's url when the feed gives one.
        val open = feed.optString("url").ifBlank { null }?.let {
            PendingIntent.getActivity(ctx, 0, Intent(Intent.ACTION_VIEW, Uri.parse(it)), PendingIntent.FLAG_IMMUTABLE)
        }
        val mgr = ctx.getSystemService(NotificationManager::class.java)
        if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
            mgr.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Updates", NotificationManager.IMPORTANCE_DEFAULT))
        }
        mgr.notify(
            NOTIF_ID,
            NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("${ctx.getString(R.string.app_name)} $name is available")
                .setContentText(feed.optString("url", "A newer version can be installed."))
                .setContentIntent(open)
                .setAutoCancel(true)
                .build(),
        )
        return name
    }
}
