/*
 * Robolectric tests of the results screen, opened through the main navigation drawer, and of the
 * statistics screen started from its menu. Measurements are inserted straight into the database
 * with measure, which dates each one a number of days back and adds an hour. The tests check which
 * rows each date range lists and which range preset AppState remembers. They also check that the
 * statistics screen picks up measurements added while it is open.
 */
package ru.ralneren.android.calcmycalories.results

import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import ru.ralneren.android.calcmycalories.AppTest
import ru.ralneren.android.calcmycalories.MainActivity
import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.common.AppState
import ru.ralneren.android.calcmycalories.data.Measurement
import ru.ralneren.android.calcmycalories.dayBefore
import ru.ralneren.android.calcmycalories.measurement.MeasurementType
import ru.ralneren.android.calcmycalories.shortDateString

class ResultsTest : AppTest() {

    private lateinit var main: MainActivity

    private fun measure(type: MeasurementType, value: Double, daysAgo: Int, subValue: Double? = null) =
            db { measurementDao().insert(Measurement(type, value, subValue, date = Date(Date().dayBefore(daysAgo).time + 3600_000L))) }

    private fun resultsScreen() {
        main = startMain()
        // The results screen is opened the way a drawer tap would; idle lets the resulting
        // transaction run.
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_result, 0)
        idle()
    }

    private val list get() = main.findViewById<RecyclerView>(R.id.recyclerList)

    @Test
    fun rangesShowTheirMeasurementsByTypeAndThePresetIsRemembered() {
        measure(MeasurementType.WEIGHT, 72.0, 10)
        measure(MeasurementType.WEIGHT, 70.0, 0)
        measure(MeasurementType.GLUCOSE, 5.5, 1)
        measure(MeasurementType.NOTE, 0.0, 0)
        resultsScreen()
        // The default week starts six days back, so the reading from ten days ago is left out; the
        // note is not listed at all.
        waitUntil("the week") { list.rowTexts() == listOf("Вес 70", "Сахар в крови 5.5") }
        assertEquals(Date().dayBefore(6).shortDateString(), main.findViewById<TextView>(R.id.startDateValue).text.toString())

        main.findViewById<Spinner>(R.id.rangeSpinner).setSelection(1)
        // The month takes in the ten-day-old reading; each type keeps one row, with its values
        // oldest first.
        waitUntil("the month") { list.rowTexts() == listOf("Вес 72, 70", "Сахар в крови 5.5") }
        assertEquals(1, AppState.instance.resultRangeNumber)

        main.findViewById<LinearLayout>(R.id.endDateButton).performClick()
        pickDate(Date().dayBefore(2))
        waitUntil("the period") { list.rowTexts() == listOf("Вес 72") }
        // Picking an end date two days back leaves only the reading from ten days ago, and moves
        // the spinner to position 3. The remembered preset stays 1, so a hand-picked period does
        // not replace it.
        assertEquals(3, main.findViewById<Spinner>(R.id.rangeSpinner).selectedItemPosition)
        assertEquals(1, AppState.instance.resultRangeNumber)
    }

    @Test
    fun statisticsShowCountAndLowestHighestAndAverageValues() {
        resultsScreen()
        shadowOf(main).clickMenuItem(R.id.action_statistic)
        val screen = next<StatisticActivity>(main, forResult = false)
        val rows = screen.findViewById<LinearLayout>(R.id.statisticList)
        // With no measurements, the list holds a single row with the blank message.
        waitUntil("the blank row") { rows.texts() == listOf(screen.getString(R.string.results_blank)) }

        measure(MeasurementType.WEIGHT, 70.0, 3)
        measure(MeasurementType.WEIGHT, 71.0, 2)
        measure(MeasurementType.WEIGHT, 73.0, 1)
        measure(MeasurementType.BLOODPRESSURE, 120.0, 2, 80.0)
        measure(MeasurementType.BLOODPRESSURE, 130.0, 1, 90.0)
        // Measurements added after the screen opened appear without reopening it: one row per
        // type, each holding a title and its figures.
        waitUntil("the figures") { rows.childCount == 2 }
        // The average weight is 214 / 3 = 71.33, shown as 71.3. Blood pressure averages both
        // parts: 125 and 85.
        assertEquals(listOf("Вес", "записей: 3, минимум 70, максимум 73, среднее 71.3",
                "Давление крови", "записей: 2, минимум 120/80, максимум 130/90, среднее 125/85"), rows.texts())
    }
}
