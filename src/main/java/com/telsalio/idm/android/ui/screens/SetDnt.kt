/*
 * Stores the Dnt browser flag by forwarding the boolean unchanged to BrowserPrefs.setDnt.
 */
package com.telsalio.idm.android.ui.screens

import com.telsalio.idm.android.browser.BrowserPrefs

internal suspend fun setDnt(prefs: BrowserPrefs, enabled: Boolean) {
    prefs.setDnt(enabled)
}
