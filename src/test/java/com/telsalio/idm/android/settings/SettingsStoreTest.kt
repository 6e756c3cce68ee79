/*
 * Writes each setting through a SettingsStore setter and reads it back with first on the matching
 * flow. Out-of-range inputs are checked to come back clamped, not stored as given. Each read
 * follows its write in the same coroutine, so the flow is expected to reflect the write at once.
 */
package com.telsalio.idm.android.settings

import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val store = SettingsStore(ApplicationProvider.getApplicationContext())

    @Test
    fun roundTripsAndClamps() = runBlocking {
        // Max concurrent is clamped to 1..8, so 20 reads back as 8 and 0 reads back as 1.
        store.setMaxConcurrent(20)
        assertEquals(8, store.maxConcurrent.first())
        store.setMaxConcurrent(0)
        assertEquals(1, store.maxConcurrent.first())
        // Connections per file top out at 16, and 4 lies inside the range, so it is kept
        // unchanged.
        store.setConnectionsPerFile(40)
        assertEquals(16, store.connectionsPerFile.first())
        store.setConnectionsPerFile(4)
        assertEquals(4, store.connectionsPerFile.first())
        // A negative bandwidth is stored as 0, and 1024 is kept as is.
        store.setBandwidthBps(-5)
        assertEquals(0L, store.bandwidthBps.first())
        store.setBandwidthBps(1024)
        assertEquals(1024L, store.bandwidthBps.first())
        // Times are HHmm integers clamped to 0..2359, so -1 and 9999 land on the two ends.
        store.setSchedule(-1, 9999, true)
        assertEquals(0, store.scheduleStartHHmm.first())
        assertEquals(2359, store.scheduleEndHHmm.first())
        assertEquals(true, store.scheduleEnabled.first())
        store.setDestTreeUri("content://tree/x")
        assertEquals("content://tree/x", store.destTreeUri.first())
        // A blank tree URI reads back as null, not as the blank string.
        store.setDestTreeUri(" ")
        assertNull(store.destTreeUri.first())
        store.setOnboardingDone(false)
        assertEquals(false, store.onboardingDone.first())
        store.setOnboardingDone(true)
        assertEquals(true, store.onboardingDone.first())
    }
}
