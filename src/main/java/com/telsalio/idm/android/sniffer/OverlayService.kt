/*
 * Runs as a started service that draws one floating pill over other apps for a media URL and
 * removes it on tap, on dismiss or on destroy. onStartCommand checks the URL and the overlay
 * permission, showPill builds and attaches the view, and removePill detaches it. The pill field is
 * the state they share.
 */
package com.telsalio.idm.android.sniffer

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.telsalio.idm.android.download.DownloadService
import com.telsalio.idm.android.logs.LogRing

/**
 * The floating "download this" pill over other apps, for a media URL that [MediaNotifListener]
 * found. A tap starts DownloadService's smart download of that URL; the cross removes the pill.
 * Without the overlay permission it logs and stops.
 */
class OverlayService : Service() {
    private var pill: View? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val url = intent?.getStringExtra(EXTRA_URL)
        if (url.isNullOrBlank()) {
            stopSelf()
        } else if (!Settings.canDrawOverlays(this)) {
            LogRing.w(TAG, "no overlay permission; not offering $url")
            stopSelf()
        } else {
            showPill(url)
        }
        // Not sticky, so after the process is killed the service is not recreated with a null
        // intent.
        return START_NOT_STICKY
    }

    private fun showPill(url: String) {
        // Removing first keeps at most one pill on screen: a second URL replaces the first.
        removePill()
        val wm = getSystemService(WindowManager::class.java)
        val view = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(32, 16, 24, 16)
            background = GradientDrawable().apply { cornerRadius = 48f; setColor(Color.rgb(0x15, 0x65, 0xC0)) }
            addView(TextView(context).apply {
                text = "Download this"
                setTextColor(Color.WHITE)
                setOnClickListener {
                    val smart = Intent(context, DownloadService::class.java)
                        .setAction(DownloadService.ACTION_SMART_DOWNLOAD)
                        .putExtra(DownloadService.EXTRA_URL, url)
                    // A foreground start obliges DownloadService to call startForeground promptly,
                    // or Android stops it.
                    context.startForegroundService(smart)
                    removePill()
                    stopSelf()
                }
            })
            addView(TextView(context).apply {
                text = "  ✕"
                contentDescription = "Dismiss"
                setTextColor(Color.WHITE)
                setOnClickListener { removePill(); stopSelf() }
            })
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP or Gravity.END; y = 200 }
        wm.addView(view, params)
        pill = view
        LogRing.i(TAG, "offering $url")
    }

    private fun removePill() {
        // A removeView failure is swallowed and the field is cleared either way, so a second call
        // does nothing.
        pill?.let { runCatching { getSystemService(WindowManager::class.java).removeView(it) } }
        pill = null
    }

    override fun onDestroy() {
        removePill()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "FameIdm.Overlay"
        const val EXTRA_URL = "url"

        fun show(ctx: Context, url: String) {
            // A plain start, not a foreground one; the service reads the URL back from EXTRA_URL.
            ctx.startService(Intent(ctx, OverlayService::class.java).putExtra(EXTRA_URL, url))
        }
    }
}
