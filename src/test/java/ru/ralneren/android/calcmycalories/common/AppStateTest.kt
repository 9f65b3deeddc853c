/*
 * Checks the AppState singleton's defaults and that they are written to the APP_STATE shared
 * preferences. It also checks that each measurement type has its own flag and that maxCalories
 * round-trips.
 */
package ru.ralneren.android.calcmycalories.common

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.ralneren.android.calcmycalories.AppTest
import ru.ralneren.android.calcmycalories.measurement.MeasurementType

class AppStateTest : AppTest() {

    @Test
    fun defaultsAreWrittenUnderTheirKeysAndEachTypeHasItsOwnFlag() {
        val state = AppState.instance
        // In order: maxCalories, recentShow, recentForToday, recentProducts, recentDays,
        // resultRangeNumber.
        assertEquals(listOf(300.0, true, false, 8, 7, 0), listOf(state.maxCalories, state.recentShow, state.recentForToday, state.recentProducts, state.recentDays, state.resultRangeNumber))
        val stored = app.getSharedPreferences(AppState.APP_STATE, Context.MODE_PRIVATE)
        // The Double maximum is stored as a Float.
        assertEquals(300f, stored.getFloat(AppState.MAX_CALORIES, 0f))
        assertEquals(8, stored.getInt(AppState.RECENT_PRODUCTS, 0))

        state.setNeedToMeasureParameter(MeasurementType.GLUCOSE, false)
        assertEquals(false, state.getNeedToMeasureParameter(MeasurementType.GLUCOSE))
        assertEquals(true, state.getNeedToMeasureParameter(MeasurementType.WEIGHT))
        // Each flag's key is NEED_TO_MEASURE followed by the enum name, so turning GLUCOSE off
        // leaves WEIGHT at its default, true.
        assertEquals(false, stored.getBoolean("${AppState.NEED_TO_MEASURE}GLUCOSE", true))
        state.maxCalories = 1750.0
        assertEquals(1750.0, state.maxCalories, 0.0)
    }
}
