/*
 * Converts the chosen tree Uri to its string form with toString before handing it to
 * SettingsStore.setDestTreeUri.
 */
package com.telsalio.idm.android.ui.screens

import android.net.Uri

import com.telsalio.idm.android.settings.SettingsStore

suspend fun setDestTreeUriSetting(store: SettingsStore, uri: Uri) {
    store.setDestTreeUri(uri.toString())
}
