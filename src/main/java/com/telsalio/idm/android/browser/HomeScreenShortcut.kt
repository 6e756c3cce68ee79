package com.telsalio.idm.android.browser

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.telsalio.idm.android.MainActivity
import com.telsalio.idm.android.R
import com.telsalio.idm.android.logs.LogRing

/**
 * "Add to Home screen" via the launcher's pinned-shortcut
 * API. Builds a `ShortcutInfoCompat` whose intent opens the
 * page in the app, attaches the favicon (rounded if we have
 * one, the app's launcher icon otherwise), and submits the request to
 * the host launcher. On launchers without `requestPinShortcut`
 * support this falls back to `pushDynamicShortcut`, which adds
 * a dynamic shortcut instead.
 */
object HomeScreenShortcut {
    private const val TAG = "FameIdm.PWA"

    /**
     * @param url page URL to open on tap.
     * @param title label shown under the shortcut.
     * @param favicon optional bitmap — falls back to the app's
     *   launcher icon when null.
     * @return true when the launcher accepted the pin request
     *   (or pushed a dynamic shortcut). False on any error.
     */
    fun pin(ctx: Context, url: String, title: String, favicon: Bitmap?): Boolean {
        val finalTitle = title.ifBlank { url.substringAfter("//").substringBefore('/') }
        // The id is derived only from the URL, so pinning the same URL again reuses the id rather
        // than adding a second entry. toUInt keeps negative hash codes free of a minus sign, e.g.
        // -1 becomes "4294967295".
        val id = "fame_shortcut_" + url.hashCode().toUInt().toString()
        val intent = Intent(ctx, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            data = Uri.parse(url)
            putExtra("fame.shortcut.url", url)
            // CLEAR_TASK together with NEW_TASK starts MainActivity in a fresh task, so a tap on
            // the shortcut never lands on top of an existing back stack.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        // The favicon is padded first because adaptive icons are cropped by the launcher mask, and
        // an unpadded favicon would lose its edges.
        val icon = favicon?.let { IconCompat.createWithAdaptiveBitmap(roundFavicon(it)) }
            ?: IconCompat.createWithResource(ctx, R.mipmap.ic_launcher)
        val info = ShortcutInfoCompat.Builder(ctx, id)
            .setShortLabel(finalTitle.take(20))
            .setLongLabel(finalTitle.take(60))
            .setIcon(icon)
            .setIntent(intent)
            .build()
        return try {
            if (ShortcutManagerCompat.isRequestPinShortcutSupported(ctx)) {
                // This returns whether the request was submitted; the user may still decline the
                // pin dialog afterwards.
                ShortcutManagerCompat.requestPinShortcut(ctx, info, null)
            } else {
                ShortcutManagerCompat.pushDynamicShortcut(ctx, info)
                true
            }
        } catch (t: Throwable) {
            LogRing.w(TAG, "pin shortcut failed", t)
            false
        }
    }

    /**
     * Draws the favicon, inset by 15%, onto a square white
     * rounded-corner bitmap at least 192 px wide. The launcher
     * will further mask it to its own shape.
     */
    private fun roundFavicon(src: Bitmap): Bitmap {
        // For a 64x48 favicon the size is 192, with a corner radius of 38.4 px and the image drawn
        // into the square from 28.8 to 163.2 px.
        val size = maxOf(src.width, src.height, 192)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        val rect = RectF(0f, 0f, size.toFloat(), size.toFloat())
        canvas.drawRoundRect(rect, size * 0.20f, size * 0.20f, paint)
        val inset = size * 0.15f
        val innerRect = RectF(inset, inset, size * 0.85f, size * 0.85f)
        canvas.drawBitmap(src, null, innerRect, Paint(Paint.FILTER_BITMAP_FLAG))
        return out
    }
}
