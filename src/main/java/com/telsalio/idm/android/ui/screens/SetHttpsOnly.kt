/*
 * Stores the HTTPS-only browser flag by forwarding the boolean unchanged to BrowserPrefs.
 */
package com.telsalio.idm.android.ui.screens

import com.telsalio.idm.android.browser.BrowserPrefs

internal suspend fun setHttpsOnly(prefs: BrowserPrefs, enabled: Boolean) {
    prefs.setHttpsOnly(enabled)
}
