/*
 * Checks the date and calorie extension helpers against fixed local times: day bounds, day
 * stepping, same-day checks and copying a time of day, also across a daylight-saving change. It
 * then checks rounding, number formatting and the weight and calorie conversions with null and
 * zero input.
 */
package ru.ralneren.android.calcmycalories

import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ExtensionsTest {

    /**
     * Builds a date in March 2026 in the current default zone; clear() first zeroes seconds and
     * milliseconds, so two calls with the same arguments compare equal.
     */
    private fun at(day: Int, hour: Int, minute: Int = 0) = Calendar.getInstance().apply { clear(); set(2026, Calendar.MARCH, day, hour, minute) }.time

    @Test
    fun dayHelpersWorkInWholeLocalDays() {
        assertEquals(at(10, 0), at(10, 15).startOfDay())
        // endOfDay is the last millisecond of the day, one before the next midnight.
        assertEquals(at(11, 0).time - 1, at(10, 15).endOfDay().time)
        // dayBefore and dayAfter also drop the time: two days back from 10 March 15:00 is 8 March
        // 00:00.
        assertEquals(at(8, 0), at(10, 15).dayBefore(2))
        assertEquals(at(12, 0), at(10, 15).dayAfter(2))
        assertTrue(at(10, 0).isSameDay(at(10, 23, 59)))
        assertFalse(at(10, 23).isSameDay(at(11, 0)))
        assertFalse(at(10, 0).isSameDay(null))
        // The receiver keeps its day and takes only the clock time, so 3 March 08:00 becomes 3
        // March 14:30.
        assertEquals(at(3, 14, 30), at(3, 8).apply { setTimeFromDate(at(10, 14, 30)) })
    }

    @Test
    fun dayHelpersKeepWholeDaysAcrossDaylightSaving() {
        // The default zone is global to the JVM, so it is saved here and restored in finally; at()
        // reads it on each call, so every date below is built in Berlin time.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        // Stepping must go by calendar days, because taking 24 hours off 30 March 00:00 would give
        // 28 March 23:00.
        try {
            // 29 March 2026 is 23 hours long there.
            assertEquals(at(29, 0), at(30, 12).dayBefore(1))
            // 28 March is a normal 24-hour day, so one day on lands on the short day's midnight.
            assertEquals(at(29, 0), at(28, 12).dayAfter(1))
            // The end of the short day comes 23 hours after its start.
            assertEquals(at(30, 0).time - 1, at(29, 12).endOfDay().time)
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun calorieHelpersRoundAndGuardAgainstMissingValues() {
        // Ties go to the even neighbour, so 2.5 gives 2 and 3.5 gives 4.
        assertEquals(listOf(2, 4, 3), listOf(2.5.rounded(), 3.5.rounded(), 2.6.rounded()))
        // Whole values lose the fraction, so 5.0 gives "5"; a null receiver gives null.
        assertEquals(listOf("5", "5.25", null), listOf(5.0.toStringOrNull(), 5.25.toStringOrNull(), null.toStringOrNull()))
        assertEquals(listOf("0", "4"), listOf(strFrom(null), strFrom(3.5)))
        // The weight times the calories per 100 g, divided by 100: 150 × 200 / 100 = 300. A null
        // weight gives 0.
        assertEquals(300.0, caloriesFromWeight(150.0, 200.0), 0.0)
        assertEquals(0.0, caloriesFromWeight(null, 200.0), 0.0)
        // The inverse: 300 × 100 / 200 = 150 g.
        assertEquals(150.0, weightFromCalories(300.0, 200.0), 0.0)
        // Zero calories per 100 g gives 0 rather than a division by zero.
        assertEquals(0.0, weightFromCalories(300.0, 0.0), 0.0)
    }
}
