/*
 * Keeps download and onboarding preferences in a Preferences DataStore reached through
 * context.dataStore. Each setting is exposed as a Flow that re-emits on every store change and
 * substitutes a default when its key is absent. Setters are suspend functions that clamp their
 * input before writing. Boolean settings are stored as ints.
 */
package com.telsalio.idm.android.settings

import android.content.Context
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * User-tunable preferences (concurrency, default connections per file,
 * bandwidth cap, download destination, schedule window, onboarding state).
 * Backed by AndroidX DataStore (Preferences flavor).
 */
class SettingsStore(private val context: Context) {

    private val maxConcurrentKey = intPreferencesKey("max_concurrent")
    private val connectionsPerFileKey = intPreferencesKey("connections_per_file")
    private val bandwidthBpsKey = longPreferencesKey("bandwidth_bps")
    private val destTreeUriKey = stringPreferencesKey("dest_tree_uri")
    private val scheduleStartHHmmKey = intPreferencesKey("schedule_start_hhmm")
    private val scheduleEndHHmmKey = intPreferencesKey("schedule_end_hhmm")
    /**
     * Stored as an int: the readers below treat any nonzero value as true, and the setters write
     * only 1 or 0.
     */
    private val scheduleEnabledKey = intPreferencesKey("schedule_enabled")  // 0/1
    private val onboardingDoneKey = intPreferencesKey("onboarding_done")    // 0/1

    /**
     * Defaults apply only while a key has never been written. A fresh install reads 3 concurrent
     * downloads, 8 connections, 0 bandwidth and a 0 to 2359 schedule.
     */
    val maxConcurrent: Flow<Int> = context.dataStore.data.map { it[maxConcurrentKey] ?: 3 }
    val connectionsPerFile: Flow<Int> = context.dataStore.data.map { it[connectionsPerFileKey] ?: 8 }
    val bandwidthBps: Flow<Long> = context.dataStore.data.map { it[bandwidthBpsKey] ?: 0L }
    val destTreeUri: Flow<String?> = context.dataStore.data.map { it[destTreeUriKey] }
    val scheduleStartHHmm: Flow<Int> = context.dataStore.data.map { it[scheduleStartHHmmKey] ?: 0 }
    val scheduleEndHHmm: Flow<Int> = context.dataStore.data.map { it[scheduleEndHHmmKey] ?: 2359 }
    val scheduleEnabled: Flow<Boolean> = context.dataStore.data.map { (it[scheduleEnabledKey] ?: 0) != 0 }
    /** Has the user completed the first-launch onboarding flow? */
    val onboardingDone: Flow<Boolean> = context.dataStore.data.map { (it[onboardingDoneKey] ?: 0) != 0 }

    suspend fun setMaxConcurrent(v: Int) {
        // Values outside 1..8 are clamped rather than rejected, so 12 is stored as 8 and 0 as 1.
        context.dataStore.edit { it[maxConcurrentKey] = v.coerceIn(1, 8) }
    }

    suspend fun setConnectionsPerFile(v: Int) {
        context.dataStore.edit { it[connectionsPerFileKey] = v.coerceIn(1, 16) }
    }

    suspend fun setBandwidthBps(bps: Long) {
        // A negative cap such as -100 is stored as 0, which is also the unset default.
        context.dataStore.edit { it[bandwidthBpsKey] = bps.coerceAtLeast(0L) }
    }

    suspend fun setDestTreeUri(uri: String?) {
        context.dataStore.edit {
            // Null or blank input removes the key, so destTreeUri then emits null instead of an
            // empty string.
            if (uri.isNullOrBlank()) it.remove(destTreeUriKey) else it[destTreeUriKey] = uri
        }
    }

    suspend fun setSchedule(startHHmm: Int, endHHmm: Int, enabled: Boolean) {
        // One edit block writes start, end and enabled as a single atomic DataStore update. For
        // example, 2500 is stored as 2359.
        context.dataStore.edit {
            it[scheduleStartHHmmKey] = startHHmm.coerceIn(0, 2359)
            it[scheduleEndHHmmKey] = endHHmm.coerceIn(0, 2359)
            it[scheduleEnabledKey] = if (enabled) 1 else 0
        }
    }

    suspend fun setOnboardingDone(done: Boolean) {
        context.dataStore.edit { it[onboardingDoneKey] = if (done) 1 else 0 }
    }
}
