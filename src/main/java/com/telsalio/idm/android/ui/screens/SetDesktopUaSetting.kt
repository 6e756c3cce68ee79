/*
 * Suspending helper that passes the enabled flag unchanged to BrowserPrefs.setDesktopUa.
 */
package com.telsalio.idm.android.ui.screens

import com.telsalio.idm.android.browser.BrowserPrefs

suspend fun setDesktopUaSetting(prefs: BrowserPrefs, enabled: Boolean) {
    prefs.setDesktopUa(enabled)
}
