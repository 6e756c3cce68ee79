/*
 * Saves the schedule by reading the start and end values from Compose state when the call runs.
 */
package com.telsalio.idm.android.ui.screens

import androidx.compose.runtime.State
import com.telsalio.idm.android.settings.SettingsStore

internal suspend fun applySchedule(store: SettingsStore, enabled: Boolean, scheduleStart: State<Int>, scheduleEnd: State<Int>) {
    store.setSchedule(scheduleStart.value, scheduleEnd.value, enabled)
}
