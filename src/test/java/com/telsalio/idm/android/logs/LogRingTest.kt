/*
 * Exercises LogRing, a process-wide line buffer whose current lines are read through lines.value.
 * Because the buffer is shared, every test starts by clearing it. One test checks ordering and the
 * level mark on each line. The other checks that only the newest CAPACITY lines are kept and that
 * clear removes them.
 */
package com.telsalio.idm.android.logs

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LogRingTest {
    @Before fun reset() = LogRing.clear()

    @Test
    fun keepsLinesInOrderWithLevelMarks() {
        LogRing.i("A", "one")
        LogRing.w("B", "two")
        // The exception's message is expected within the same line as the text.
        LogRing.e("C", "three", IllegalStateException("boom"))
        // The app's own start-up threads may log too; only this test's lines are looked at.
        val lines = LogRing.lines.value.filter { it.contains(Regex(" [IWE]/[ABC]: ")) }
        assertEquals(3, lines.size)
        assertTrue(lines[0], lines[0].contains(" I/A: one"))
        assertTrue(lines[1], lines[1].contains(" W/B: two"))
        assertTrue(lines[2], lines[2].contains(" E/C: three") && lines[2].contains("boom"))
    }

    @Test
    fun dropsOldestPastBoundAndClears() {
        repeat(LogRing.CAPACITY + 5) { LogRing.i("T", "line $it") }
        val lines = LogRing.lines.value
        assertEquals(LogRing.CAPACITY, lines.size)
        assertTrue(lines.none { it.endsWith("T: line 4") })
        assertTrue(lines.any { it.endsWith("T: line ${LogRing.CAPACITY + 4}") })
        LogRing.clear()
        // Uses none rather than isEmpty, as other threads may log between clear and the read.
        assertTrue(LogRing.lines.value.none { it.contains(" I/T: ") })
    }
}
