package com.telsalio.idm.android.browser

import java.util.concurrent.atomic.AtomicLong

/**
 * Tab id source. Ids increase monotonically from a seed taken from the
 * current time.
 */
class TabIdGen {
    /**
     * Seeding from the clock keeps ids from an earlier run from repeating after restart, as long
     * as the clock has moved forward.
     */
    private val counter = AtomicLong(System.currentTimeMillis())
    fun next(): Long = counter.incrementAndGet()
}
