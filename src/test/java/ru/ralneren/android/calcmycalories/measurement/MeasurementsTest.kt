/*
 * Drives the measurement screen reached from the drawer and the screens it opens. The form list
 * has a header, one field row per shown type (two for blood pressure), a note row, a second header
 * and a last row for today's history; the helpers index these rows by position. Records are read
 * back as raw rows of type, main value, additional value and note. MAXCALORIES records stay in the
 * table but are left out of the history and the day list. Tests cover saving, the pressure check,
 * hiding types, and listing, deleting and editing a day's records.
 */
package ru.ralneren.android.calcmycalories.measurement

import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.ralneren.android.calcmycalories.AppTest
import ru.ralneren.android.calcmycalories.MainActivity
import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.common.AppState
import ru.ralneren.android.calcmycalories.data.Measurement
import ru.ralneren.android.calcmycalories.dayBefore

class MeasurementsTest : AppTest() {

    private lateinit var main: MainActivity
    private val list get() = main.findViewById<RecyclerView>(R.id.recyclerview)

    /**
     * Switches the drawer to the measurement screen; idle lets the fragment swap finish before the
     * list is read.
     */
    private fun measurementsScreen() {
        main = startMain()
        main.findViewById<NavigationView>(R.id.nav_view).menu.performIdentifierAction(R.id.nav_mesurement, 0)
        idle()
    }

    /**
     * While all types are shown, the positions are 1 weight, 2 glucose, 3 chest, 4 waist, 5 hips,
     * 6 systolic, 7 diastolic and 8 note.
     */
    private fun type(row: Int, value: String) = list.rows()[row].findViewById<EditText>(R.id.editText).setText(value)

    /**
     * The start of today plus whole hours, so todayAt(9) is 09:00 today.
     */
    private fun todayAt(hour: Int) = Date(Date().dayBefore(0).time + hour * 3600_000L)

    /**
     * Types come back as their stored numbers: 0 weight, 5 blood pressure, 6 note, 7 maximum.
     */
    private fun stored() = rows("SELECT measurement_type, main_value, additional_value, user_text FROM measurements_table ORDER BY measurement_type")

    @Test
    fun filledFieldsAreStoredAndTheHistoryShowsThemByDayWithoutTheMaximum() {
        // A maximum stored beforehand must stay in the table but must not show in the form or in
        // the history.
        db { measurementDao().insert(Measurement(MeasurementType.MAXCALORIES, 1800.0)) }
        measurementsScreen()
        // A header, weight, glucose, chest, waist, hips, pressure as systolic and diastolic, note, a header, blank.
        assertEquals(11, list.adapter!!.itemCount)
        assertEquals(main.getString(R.string.measurement_new), list.rowTexts().first())
        // Typing while the list is being refreshed is dropped.
        val weightField = list.rows()[1].findViewById<EditText>(R.id.editText)
        list.adapter!!.notifyDataSetChanged()
        weightField.setText("1")
        type(1, "70.5")
        type(6, "120")
        type(7, "80")
        type(8, "утро")
        main.findViewById<View>(R.id.add_button).performClick()
        waitUntil("the records") { stored().size == 4 }
        // Empty fields add no record, so glucose and the three girths have none. Systolic and
        // diastolic share one record, and the note is stored as user text with no value.
        assertEquals(listOf(listOf("0", "70.5", null, null), listOf("5", "120", "80", null), listOf("6", null, null, "утро"), listOf("7", "1800", null, null)), stored())
        // After saving, the list keeps 11 rows, and the last one now carries today's history.
        waitUntil("the history") { list.adapter!!.itemCount == 11 && list.rowTexts().last().contains("Вес") }
        assertEquals("Вес - 70.5, Давление крови - 120/80, Примечание - утро", list.rows().last().findViewById<TextView>(R.id.textView).text.toString())
        // All eight form fields are cleared.
        assertEquals(listOf("", "", "", "", "", "", "", ""), list.rows().drop(1).take(8).map { it.findViewById<EditText>(R.id.editText).text.toString() })
    }

    @Test
    fun oneBloodPressureValueAloneShowsAnErrorAndIsKept() {
        measurementsScreen()
        // The weight is complete on its own, while the pressure has only its systolic half.
        type(1, "71")
        type(6, "120")
        main.findViewById<View>(R.id.add_button).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals(main.getString(R.string.measurement_press_error), dialog.findViewById<TextView>(android.R.id.message).text.toString())
        // The weight is stored despite the error.
        waitUntil("the weight") { stored() == listOf(listOf("0", "71", null, null)) }
        // The half-filled pressure stays in its field.
        assertEquals("120", list.rows()[6].findViewById<EditText>(R.id.editText).text.toString())
    }

    @Test
    fun typesUncheckedInTheListLeaveTheForm() {
        measurementsScreen()
        shadowOf(main).clickMenuItem(R.id.action_types)
        val types = next<MeasurementTypesListActivity>(main)
        val typeList = types.findViewById<RecyclerView>(R.id.recyclerView)
        // The types screen lists the six measured types; neither the note nor the maximum is among
        // them.
        assertEquals(listOf("Вес", "Сахар в крови", "Окружность груди", "Окружность талии", "Окружность бёдер", "Давление крови"), typeList.rowTexts())
        typeList.row("Сахар в крови").findViewById<CheckBox>(R.id.check_box).performClick()
        typeList.row("Давление крови").findViewById<CheckBox>(R.id.check_box).performClick()
        // Unchecking is written to AppState at once, before the screen closes.
        assertFalse(AppState.instance.getNeedToMeasureParameter(MeasurementType.GLUCOSE))
        types.onBackPressed()
        returnResult(types, main)
        // 11 rows minus glucose and the two pressure rows leaves 8.
        assertEquals(8, list.adapter!!.itemCount)
        // Row 2 is now the chest field; its hint ends with a part in brackets, which is cut off
        // here.
        assertEquals("Окружность груди", list.rows()[2].findViewById<EditText>(R.id.editText).hint.toString().substringBefore(" ("))
    }

    private fun dayList(): MeasurementDayListActivity {
        db {
            // Three records today: weight at 08:00, pressure at 09:00 and a maximum at 07:00.
            measurementDao().insert(Measurement(MeasurementType.WEIGHT, 70.0, date = todayAt(8)))
            measurementDao().insert(Measurement(MeasurementType.BLOODPRESSURE, 120.0, 80.0, date = todayAt(9)))
            measurementDao().insert(Measurement(MeasurementType.MAXCALORIES, 1800.0, date = todayAt(7)))
        }
        measurementsScreen()
        waitUntil("the history") { list.adapter!!.itemCount == 11 }
        // Tapping today's history row opens the day list without a result. It shows two records,
        // because the maximum is left out.
        list.rows().last().performClick()
        return next<MeasurementDayListActivity>(main, forResult = false).also { screen ->
            waitUntil("the records") { screen.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 2 }
        }
    }

    @Test
    fun dayRecordsAreListedWithTimesAndDeletedInDeleteMode() {
        val screen = dayList()
        val records = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Each record shows its time, type name, values and unit; pressure joins its two values
        // with a slash.
        assertEquals(listOf("08:00 Вес - 70 кг", "09:00 Давление крови - 120/80 мм рт.ст."), records.rowTexts())
        shadowOf(screen).clickMenuItem(R.id.action_delete)
        idle()
        // Delete mode shows the select-all row.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.selectAllView).visibility)
        // A tap while the list is being refreshed is dropped.
        val pressure = records.rows()[1]
        records.adapter!!.notifyDataSetChanged()
        pressure.performClick()
        // The freshly looked-up row takes the tap, so one of two is selected.
        records.rows()[1].performClick()
        assertEquals("Выбрано 1/2", screen.findViewById<TextView>(R.id.selected_count_text_vew).text.toString())
        screen.findViewById<View>(R.id.check_all_box).performClick()
        assertEquals("Выбрано 2/2", screen.findViewById<TextView>(R.id.selected_count_text_vew).text.toString())
        // Both listed records are deleted, and the unlisted maximum stays.
        screen.findViewById<View>(R.id.fab).performClick()
        waitUntil("the deletion") { stored() == listOf(listOf("7", "1800", null, null)) }
    }

    @Test
    fun recordIsEditedWithItsValuesDateAndTime() {
        val screen = dayList()
        // The second record is the blood pressure one.
        screen.findViewById<RecyclerView>(R.id.recyclerView).rows()[1].performClick()
        val edit = next<MeasurementEditActivity>(screen, forResult = false)
        val value = edit.findViewById<EditText>(R.id.measurementValue)
        val subValue = edit.findViewById<EditText>(R.id.measurementSubValue)
        waitUntil("the record") { value.text.toString() == "120" }
        assertEquals("80", subValue.text.toString())
        // The second value field is shown for blood pressure, which has two values.
        assertEquals(View.VISIBLE, subValue.visibility)
        value.setText("125")
        subValue.setText("85")
        edit.findViewById<View>(R.id.dateButton).performClick()
        // Choosing another date keeps the record's time of day, 09:00.
        pickDate(Date().dayBefore(1))
        assertEquals("Время - 09:00", edit.findViewById<TextView>(R.id.timeValue).text.toString())
        edit.findViewById<View>(R.id.fab).performClick()
        waitUntil("the change") {
            // The picker keeps the time of day; seconds are the current ones.
            rows("SELECT main_value, additional_value, measurement_date / 60000 FROM measurements_table WHERE measurement_type = 5") ==
                    listOf(listOf("125", "85", ((Date().dayBefore(1).time + 9 * 3600_000L) / 60000).toString()))
        }
    }
}
