package com.telsalio.idm.android.browser

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The browser settings' DataStore (one instance per process), read by BrowserPrefs. */
val Context.browserData: DataStore<Preferences> by preferencesDataStore(name = "browser")
