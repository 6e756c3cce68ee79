/*
 * Suspending helper that passes the enabled flag unchanged to BrowserPrefs.setJavascript.
 */
package com.telsalio.idm.android.ui.screens

import com.telsalio.idm.android.browser.BrowserPrefs

suspend fun setJavascriptSetting(prefs: BrowserPrefs, enabled: Boolean) {
    prefs.setJavascript(enabled)
}
