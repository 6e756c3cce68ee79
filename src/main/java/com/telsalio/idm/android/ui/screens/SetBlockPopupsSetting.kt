/*
 * Suspending helper that passes the enabled flag unchanged to BrowserPrefs.setBlockPopups.
 */
package com.telsalio.idm.android.ui.screens

import com.telsalio.idm.android.browser.BrowserPrefs

suspend fun setBlockPopupsSetting(prefs: BrowserPrefs, enabled: Boolean) {
    prefs.setBlockPopups(enabled)
}
