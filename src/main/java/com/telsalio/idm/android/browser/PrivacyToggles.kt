package com.telsalio.idm.android.browser

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Singleton mirroring [BrowserPrefs.dnt], [BrowserPrefs.gpc],
 * [BrowserPrefs.httpsOnly] and [BrowserPrefs.forceDark] into volatile fields
 * that can be read synchronously.
 */
object PrivacyToggles {
    @Volatile var dnt: Boolean = false
    @Volatile var gpc: Boolean = false
    @Volatile var httpsOnly: Boolean = false
    @Volatile var forceDark: Boolean = false

    /** The request headers that a tab's page loads carry: `DNT: 1` and `Sec-GPC: 1` while they are on. */
    fun headers(): Map<String, String> = buildMap {
        if (dnt) put("DNT", "1")
        if (gpc) put("Sec-GPC", "1")
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Each call launches another collector, so calling it more than once gives duplicate writers.
     */
    fun init(context: Context) {
        val prefs = BrowserPrefs(context.applicationContext)
        // The fields keep their false defaults until the first combined emission arrives.
        scope.launch {
            // combine waits until all four flows have emitted, then emits again whenever any of
            // them changes.
            combine(prefs.dnt, prefs.gpc, prefs.httpsOnly, prefs.forceDark) { a, b, c, d ->
                booleanArrayOf(a, b, c, d)
            }.collect { v ->
                dnt = v[0]
                gpc = v[1]
                httpsOnly = v[2]
                forceDark = v[3]
            }
        }
    }
}
