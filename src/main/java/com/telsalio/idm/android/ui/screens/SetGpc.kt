/*
 * Stores the Gpc browser flag by forwarding the boolean unchanged to BrowserPrefs.setGpc.
 */
package com.telsalio.idm.android.ui.screens

import com.telsalio.idm.android.browser.BrowserPrefs

internal suspend fun setGpc(prefs: BrowserPrefs, enabled: Boolean) {
    prefs.setGpc(enabled)
}
