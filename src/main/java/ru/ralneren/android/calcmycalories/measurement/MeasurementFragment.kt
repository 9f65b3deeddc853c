/*
 * Shows a form for entering new measurements above a history of saved ones grouped by day. The
 * ViewModel holds the form rows in newMeasurements and emits saved records through
 * allMeasurements. Each time the form or the saved records change, initMeasurementList rebuilds
 * tableForAdapter in place and notifyDataSetChanged follows. viewModel is assigned in
 * onActivityCreated, so initMeasurementList and storeMeasurements can only run after it. The add
 * button saves the filled rows, and the types menu opens a list activity whose return rebuilds the
 * form from AppState.
 */
package ru.ralneren.android.calcmycalories.measurement

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EdgeEffect
import android.widget.RelativeLayout

import java.util.Date

import kotlin.jvm.JvmField

import ru.ralneren.android.calcmycalories.Constants
import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.dayAfter
import ru.ralneren.android.calcmycalories.isSameDay
import ru.ralneren.android.calcmycalories.common.AppState
import ru.ralneren.android.calcmycalories.common.Tools
import ru.ralneren.android.calcmycalories.data.Measurement

/**
 * Фрагмент отображения записей замеров
 */

class MeasurementFragment : Fragment() {

    /**
     * One history row: date is the day of the group and measurementList holds that day's records
     * sorted by time; clicking the row opens the day list activity for that date.
     */
    data class MeasurementsForDate(
            var date: Date = Date(),
            var measurementList: List<Measurement> = listOf()
    )

    private lateinit var viewModel: MeasurementViewModel
    private lateinit var adapter: MeasurementListAdapter
    /**
     * Latest emission of viewModel.allMeasurements; it stays null until the first observer
     * callback, so the history part is empty until then.
     */
    private var allMeasurements: List<Measurement>? = null
    /**
     * Mixed rows for the adapter: Int layout ids stand for headers or the blank placeholder,
     * Measurement entries are form rows and MeasurementsForDate entries are history days.
     */
    private val tableForAdapter = mutableListOf<Any>()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // resultCode is not consulted, so the form is rebuilt from AppState whenever the types
        // activity returns with this request code.
        if (requestCode == REQUEST_CODE_CHANGE_TYPE) {

            // Clearing drops any values already typed into the form; rows are recreated from the
            // current AppState flags in POSSIBLE_MEASUREMENTS order.
            viewModel.newMeasurements.clear()
            POSSIBLE_MEASUREMENTS.forEach { mType ->
                if (AppState.instance.getNeedToMeasureParameter(mType)) {
                    // Blood pressure is entered as two rows, systolic then diastolic, which
                    // storeMeasurements later merges into one BLOODPRESSURE record.
                    if (mType == MeasurementType.BLOODPRESSURE) {
                        viewModel.newMeasurements.add(Measurement(MeasurementType.BLOODPRESSURE_SYSTOLIC))
                        viewModel.newMeasurements.add(Measurement(MeasurementType.BLOODPRESSURE_DIASTOLIC))
                    } else {
                        viewModel.newMeasurements.add(Measurement(mType))
                    }
                }
            }

            initMeasurementList()
            adapter.notifyDataSetChanged()

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        var view = inflater.inflate(R.layout.fr_measurement, container, false)

        setHasOptionsMenu(true) // !!!! иначе не будет показываться меню

        view.findViewById<FloatingActionButton>(R.id.add_button).setOnClickListener {
            hideKeyboard()
            storeMeasurements()
        }

        val recyclerview = view.findViewById<RecyclerView>(R.id.recyclerview)
        // activity!! throws if the fragment is not attached.
        adapter = MeasurementListAdapter(activity!!)
        recyclerview.adapter = adapter
        recyclerview.layoutManager = LinearLayoutManager(activity)

        // The table is still empty at this point; it is filled once the ViewModel exists in
        // onActivityCreated.
        adapter.setMeasurement(tableForAdapter)

        // обработка нажатий
        adapter.onItemClick = { target ->

            when(target) {
                is Measurement -> {
                    // A null type falls back to ordinal 0; an index outside the enum would throw.
                    val type = MeasurementType.values()[target.type ?: 0]
                    Log.d(TAG,  "Установлено ${type.localizedName} " + target.value.toString())
                }
                is MeasurementType -> {
                    hideKeyboard()
                }
                is MeasurementsForDate -> {

                    val intent = Intent(activity, MeasurementDayListActivity::class.java).apply {
                        // The date travels as epoch milliseconds under DATE_PARAMETER.
                        putExtra(DATE_PARAMETER, target.date.time)
                    }
                    startActivity(intent)

                }
                else -> {}
            }
        }

        // эффект edge серого цвета
        recyclerview.edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
            override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
                return EdgeEffect(view.context).apply {
                    this.color = Color.GRAY
                }
            }
        }

        setWindowTitle()

        return view
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Log.d(TAG, "Create ViewModel")

        viewModel = ViewModelProviders.of(this).get(MeasurementViewModel::class.java)

        // On a configuration change the ViewModel keeps its rows, so they are recreated only when
        // there is no saved state or the list is empty; this prevents adding the same rows twice.
        if (savedInstanceState == null || viewModel.newMeasurements.isEmpty()) {
            // первый запуск либо список пуст - создаем заново
            POSSIBLE_MEASUREMENTS.forEach { mType ->
                if (AppState.instance.getNeedToMeasureParameter(mType)) {
                    if (mType == MeasurementType.BLOODPRESSURE) {
                        viewModel.newMeasurements.add(Measurement(MeasurementType.BLOODPRESSURE_SYSTOLIC))
                        viewModel.newMeasurements.add(Measurement(MeasurementType.BLOODPRESSURE_DIASTOLIC))
                    } else {
                        viewModel.newMeasurements.add(Measurement(mType))
                    }
                }
            }
        }

        initMeasurementList()

        // Every emission replaces the cached list and rebuilds the whole table, form rows
        // included.
        viewModel.allMeasurements.observe(this, Observer { measurements ->
            this@MeasurementFragment.allMeasurements = measurements

            initMeasurementList()

            adapter.notifyDataSetChanged()
        })
        // force hide keyboard
        hideKeyboard()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.fr_measurement_menu, menu)
        // Recolours the text of the types menu item in the toolbar to black.
        Tools.setMenuTextColor(activity!!, activity!!.findViewById(R.id.toolBar), R.id.action_types, android.R.color.black)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        hideKeyboard()

        // A null item falls through to the default handling.
        return when (item?.itemId)
        {
            R.id.action_types -> {
                startActivityForResult(Intent(activity, MeasurementTypesListActivity::class.java), REQUEST_CODE_CHANGE_TYPE)
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    // ------------------------------------------------------------------
    // Private
    // ------------------------------------------------------------------
    private fun setWindowTitle() {
        val toolbar = activity?.findViewById<Toolbar>(R.id.toolBar)
        toolbar?.setTitleTextColor(ContextCompat.getColor(activity!!, R.color.colorGrayTitle))
        activity?.setTitle(getString(R.string.measurement_title))
    }

    private fun hideKeyboard(view: View? = null) {
        // Uses the given view, else the focused view, else a new detached View, to obtain a window
        // token.
        val targetView = view ?: activity!!.currentFocus ?: View(activity!!)
        val inputMethodManager = activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(targetView.windowToken, 0)
        // Moving focus to mainView takes it off any edit field; getView()!! requires the view to
        // exist.
        getView()!!.findViewById<RelativeLayout>(R.id.mainView).requestFocus()
    }

    /**
     * Table order is new header, form rows, old header, then day groups, and finally the blank
     * placeholder when nothing was shown.
     */
    private fun initMeasurementList() {
        tableForAdapter.clear()
        tableForAdapter.add(R.layout.item_measurement_new_header)
        tableForAdapter.addAll(viewModel.newMeasurements)
        tableForAdapter.add(R.layout.item_measurement_old_header)

        var newRecord: Boolean = true

        // Because no record falls on this day, the first record always opens a new group, and the
        // empty group left behind is dropped by addMeasurementsForDay.
        var currentDate: Date = Date().dayAfter(30) // дата-заглушка, не совпадающая ни с одной записью
        var currentMeasurements: MutableList<Measurement> = mutableListOf()
        // Grouping only joins adjacent records, so the list must already be ordered by date.
        // Example: Mon 10:00, Mon 09:00, Sun 20:00 gives a Mon group sorted to 09:00, 10:00, then
        // a Sun group added after the loop.
        allMeasurements?.forEach {
            // параметр максимальных калорий, хоть и измерение, но не показываем
            if (MeasurementType.values()[it.type ?: 0] != MeasurementType.MAXCALORIES) {
                // A record with a null date never joins the current group; it starts its own group
                // dated now.
                if (it.date != null && currentDate.isSameDay(it.date!!)) {
                    currentMeasurements.add(it)
                    newRecord = false
                } else {
                    if (currentMeasurements.size > 1) {
                        currentMeasurements.sortBy { it.date }
                    }
                    addMeasurementsForDay(currentDate, currentMeasurements)

                    currentMeasurements = mutableListOf()
                    currentMeasurements.add(it)

                    currentDate = it.date ?: Date()
                    newRecord = false
                }
            }
        }
        // Flushes the last open group, which the loop never closes.
        if (currentMeasurements.size > 1) {
            currentMeasurements.sortBy { it.date }
        }
        addMeasurementsForDay(currentDate, currentMeasurements)

        // newRecord stays true only if no record other than MAXCALORIES was seen.
        if (newRecord) {
            // отображаем, что данных нет
            tableForAdapter.add(R.layout.item_measurement_blank)
        }
    }

    private fun addMeasurementsForDay(date: Date, measurementList: MutableList<Measurement>) {
        if (measurementList.isNotEmpty()) {
            // toList copies the working list, so the row keeps its contents when the loop starts a
            // new group.
            val measurements = MeasurementsForDate(date, measurementList.toList())
            tableForAdapter.add(measurements)
        }
    }

    private fun storeMeasurements() {

        val measurementForStore = mutableListOf<Measurement>()
        // Every form row advances dateTime by 1 ms, so the records from one save get distinct,
        // increasing times in form order and sort back into that order within their day.
        var dateTime = Date().time // время измерений (в миллисекундах), для каждого следующего больше на 1

        // анализ формы и запись измерений
        var bloodPressure_Diastolic: Measurement? = null
        var bloodPressure_Systolic: Measurement? = null

        viewModel.newMeasurements.forEach { measurement ->

            val mType = MeasurementType.values()[measurement.type ?: 0]

            when (mType) {

                MeasurementType.BLOODPRESSURE_SYSTOLIC -> {
                    // The systolic row gets a date because the merged blood pressure record takes
                    // its date from it.
                    measurement.date = Date(dateTime)
                    bloodPressure_Systolic = measurement
                }

                MeasurementType.BLOODPRESSURE_DIASTOLIC -> {
                    bloodPressure_Diastolic = measurement
                }

                MeasurementType.NOTE -> {

                    var noteText = measurement.text

                    // Blank notes are skipped; once a note is copied into a new record, the form
                    // text is cleared.
                    if (noteText != null && !noteText!!.isEmpty()) {
                        val newMeasurement = Measurement(mType, null, null, noteText, Date(dateTime))
                        measurementForStore.add(newMeasurement)
                        measurement.text = null
                    }
                }

                else -> {

                    // Only filled values are stored; the form value is cleared after copying so
                    // the row resets.
                    if (measurement.value != null) {
                        val newMeasurement = Measurement(mType, measurement.value, null, null, Date(dateTime))
                        measurementForStore.add(newMeasurement)
                        measurement.value = null
                    }
                }
            }

            dateTime++
        }

        // Both rows exist only when blood pressure is enabled in AppState.
        if (bloodPressure_Diastolic != null && bloodPressure_Systolic != null) {

            if (bloodPressure_Diastolic?.value != null || bloodPressure_Systolic?.value != null) {

                // Example: systolic 120, diastolic 80 gives Measurement(BLOODPRESSURE, 120, 80,
                // null, systolic date), and both form values are cleared.
                if (bloodPressure_Diastolic?.value != null && bloodPressure_Systolic?.value != null) {
                    measurementForStore.add(
                            Measurement(MeasurementType.BLOODPRESSURE,
                                    bloodPressure_Systolic!!.value, bloodPressure_Diastolic!!.value,
                                    null, bloodPressure_Systolic!!.date))

                    bloodPressure_Systolic!!.value = null
                    bloodPressure_Diastolic!!.value = null
                } else { // заполнено только одно из значений давления
                    // выведем сообщение
                    val builder = AlertDialog.Builder(activity!!)
                    builder.setMessage(getString(R.string.measurement_press_error))
                            .setTitle(getString(R.string.measurement_error_title))
                    builder.setPositiveButton(android.R.string.ok, null)
                    val alertDialog: AlertDialog = builder.create()
                    alertDialog.show()
                }
            }
        }

        // Runs even when the collected list is empty.
        viewModel.insert(measurementForStore.toList()) // toList - чтоб вставлялась копия
    }

    // ------------------------------------------------------------------
    // Public
    // ------------------------------------------------------------------
    companion object {

        @JvmField val TAG = "\uD83D\uDC49 " + MeasurementFragment::class.java.simpleName

        /**
         * Form rows follow this order, with BLOODPRESSURE expanded into two rows.
         */
        val POSSIBLE_MEASUREMENTS = listOf(
                MeasurementType.WEIGHT,
                MeasurementType.GLUCOSE,
                MeasurementType.CHESTSIZE,
                MeasurementType.WAISTSIZE,
                MeasurementType.HIPSSIZE,
                MeasurementType.BLOODPRESSURE,
                MeasurementType.NOTE
        )

        /**
         * Must be a compile-time constant in Constants for const to compile.
         */
        const val REQUEST_CODE_CHANGE_TYPE = Constants.showMeasurementTypesActivityRequestCode
        const val DATE_PARAMETER = "calcmycalories.DATE.PARAMETER"

        fun newInstance(): MeasurementFragment = MeasurementFragment()
    }
}
