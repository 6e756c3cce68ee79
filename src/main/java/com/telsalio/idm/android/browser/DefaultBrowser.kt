package com.telsalio.idm.android.browser

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/**
 * Checks for and requests the system default-browser status.
 * API 29+ goes through [RoleManager]; older versions resolve a
 * VIEW intent or open the settings screen.
 */
object DefaultBrowser {

    /**
     * True when our package currently holds the BROWSER role
     * (API 29+) or resolves the `http://example.com` intent
     * (API <29).
     */
    fun isDefault(ctx: Context): Boolean {
        // Q is API 29, the first level with RoleManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val rm = ctx.getSystemService(RoleManager::class.java)
            // A missing RoleManager counts as not default.
            return rm?.isRoleHeld(RoleManager.ROLE_BROWSER) == true
        }
        // Any http URL works here. It only resolves to our package when we are the chosen handler.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com"))
        val resolved = ctx.packageManager.resolveActivity(intent, 0)
        // With no default chosen, resolution returns the system chooser, whose package differs
        // from ours.
        return resolved?.activityInfo?.packageName == ctx.packageName
    }

    /**
     * Launch the system role-request dialog (API 29+). When no
     * role-request intent is available, the default-apps settings
     * screen is opened instead.
     *
     * @param ctx when [launchActivityForResult] is null the intent
     *   is started from this context with `FLAG_ACTIVITY_NEW_TASK`.
     * @param launchActivityForResult when non-null, hand the
     *   RoleManager intent back to the caller and let it own the
     *   launch + result code.
     */
    fun request(ctx: Context, launchActivityForResult: ((Intent) -> Unit)? = null) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val rm = ctx.getSystemService(RoleManager::class.java)
            val intent = rm?.createRequestRoleIntent(RoleManager.ROLE_BROWSER)
            // A null intent falls through to the settings fallback below.
            if (intent != null) {
                if (launchActivityForResult != null) {
                    launchActivityForResult(intent)
                } else {
                    // NEW_TASK is needed because ctx may not be an Activity.
                    ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                // Returning here skips the settings fallback once the role request has been
                // launched.
                return
            }
        }
        // Fall back to the default-apps settings screen, or the
        // general settings screen if that cannot be opened.
        runCatching { ctx.startActivity(Intent(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            .onFailure { ctx.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
