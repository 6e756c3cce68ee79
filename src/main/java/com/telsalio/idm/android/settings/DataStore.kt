package com.telsalio.idm.android.settings

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/** The app settings' DataStore (one instance per process), read by SettingsStore. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")
