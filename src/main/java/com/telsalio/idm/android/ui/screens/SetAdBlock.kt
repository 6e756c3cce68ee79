/*
 * Stores the ad-block browser flag by passing the boolean straight to BrowserPrefs.
 */
package com.telsalio.idm.android.ui.screens

import com.telsalio.idm.android.browser.BrowserPrefs

internal suspend fun setAdBlock(prefs: BrowserPrefs, enabled: Boolean) {
    prefs.setAdBlock(enabled)
}
