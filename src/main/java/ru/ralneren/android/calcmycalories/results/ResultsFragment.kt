/*
 * Shows the user's measurements for a chosen date span, grouped into one list row per measurement
 * type. The spinner picks a fixed span (week, month, year) or a custom period, and the two date
 * buttons set custom bounds through DatePickerFragment. Every path ends in setMeasurementsRange,
 * which fixes rangeStart and rangeEnd, updates both date labels and hands the span to
 * ResultsViewModel. The view model's observed rangeMeasurements then rebuilds tableForAdapter and
 * refreshes the adapter. The view model is created only in onActivityCreated, after onCreateView
 * has wired the views it updates.
 */
package ru.ralneren.android.calcmycalories.results

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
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
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EdgeEffect
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.common.AppState
import ru.ralneren.android.calcmycalories.common.DatePickerFragment
import ru.ralneren.android.calcmycalories.common.Tools
import ru.ralneren.android.calcmycalories.data.Measurement
import ru.ralneren.android.calcmycalories.dayBefore
import ru.ralneren.android.calcmycalories.measurement.MeasurementType
import ru.ralneren.android.calcmycalories.shortDateString
import java.util.Calendar
import java.util.Date

class ResultsFragment:Fragment(), DatePickerFragment.OnFragmentInteractionListener {


    private var allMeasurements = listOf<Measurement>()
    private lateinit var viewModel: ResultsViewModel
    private lateinit var rangeSpinner:Spinner
    /**
     * Index into ranges: 0 to 2 are fixed spans counted back from now, and the last index (3)
     * means a custom period that keeps rangeStart and rangeEnd as they are.
     */
    private var actualRangeNumber:Int = 0
    private lateinit var startTextView:TextView
    private lateinit var endTextView: TextView

    /**
     * Defaults match range 0, so the bounds are usable before any state is restored or picked.
     */
    private var rangeStart:Date = Date().dayBefore(6)
    private var rangeEnd:Date = Date()
    private lateinit var ranges:List<String>

    /**
     * One adapter row: a type with all of its measurements in the current span.
     */
    data class MeasurementsForType(var type: MeasurementType, var measurementList: List<Measurement>)
    private lateinit var adapter: ResultsListAdapter

    /**
     * Bounds are stored as epoch milliseconds and read back in onActivityCreated, which is what
     * keeps a custom period across recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(RANGE_NUMBER, actualRangeNumber)
        outState.putLong(RANGE_START, rangeStart.time)
        outState.putLong(RANGE_END, rangeEnd.time)
        super.onSaveInstanceState(outState)
    }

    /**
     * Holds either MeasurementsForType rows or a single layout id; the adapter receives this same
     * instance once, so it is refilled in place and never reassigned.
     */
    private val tableForAdapter = mutableListOf<Any>()

    companion object {
        @JvmField
        val TAG = "\uD83D\uDC49 " + ResultsFragment::class.java.simpleName
        fun newInstance() = ResultsFragment()
        const val RANGE_NUMBER = "calcmycalories.RANGE.NUMBER"
        const val RANGE_START = "calcmycalories.RANGE.START"
        const val RANGE_END = "calcmycalories.RANGE.END"

        // This order is the row order on screen, and types missing from it are never shown.
        val POSSIBLE_MEASUREMENTS = listOf(
                MeasurementType.WEIGHT,
                MeasurementType.GLUCOSE,
                MeasurementType.CHESTSIZE,
                MeasurementType.WAISTSIZE,
                MeasurementType.HIPSSIZE,
                MeasurementType.BLOODPRESSURE)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val currentView:View = inflater.inflate(R.layout.fr_results, container, false)
        setHasOptionsMenu(true)
        // Order matters: setMeasurementsRange maps indices 0 to 2 to fixed spans and treats
        // anything else, meaning this last entry, as custom.
        ranges = arrayOf(
                activity!!.getString(R.string.results_range_week),
                activity!!.getString(R.string.results_range_month),
                activity!!.getString(R.string.results_range_year),
                activity!!.getString(R.string.results_range_period)).toList()

        startTextView = currentView.findViewById(R.id.startDateValue)
        endTextView = currentView.findViewById(R.id.endDateValue)

        currentView.findViewById<LinearLayout>(R.id.startDateButton).setOnClickListener(View.OnClickListener {  showDatePickerDialog("start") })
        currentView.findViewById<LinearLayout>(R.id.endDateButton).setOnClickListener(View.OnClickListener {  showDatePickerDialog("end") })

        val rangesAdapter = ArrayAdapter(activity!!, R.layout.item_spinner_results, ranges)
        rangesAdapter.setDropDownViewResource(R.layout.item_spinner_dropdown)

        rangeSpinner = currentView.findViewById(R.id.rangeSpinner)
        rangeSpinner.adapter = rangesAdapter

        rangeSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, l: Long) {
                actualRangeNumber = position
                // Picking the custom entry recomputes nothing and is not stored in AppState; its
                // bounds come from returnDate, so a fresh start without saved state falls back to
                // the last stored fixed span.
                if(actualRangeNumber < ranges.size - 1) {
                    AppState.instance.resultRangeNumber = actualRangeNumber
                    setMeasurementsRange()
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        })

        val recyclerView = currentView.findViewById<RecyclerView>(R.id.recyclerList)
        adapter = ResultsListAdapter(activity!!)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(activity)
        // The list is empty here and gets filled only when the observer in onActivityCreated
        // fires.
        adapter.setMeasurement(tableForAdapter)
        adapter.onItemClick = {
        }

        // Replaces the default overscroll glow with a gray one.
        recyclerView.edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
            protected override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
                return EdgeEffect(view.context).apply { color = Color.GRAY }
            }
        }

        setWindowTitle()
        return currentView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        Log.d(TAG, "Create ViewModel")
        viewModel = ViewModelProviders.of(this).get(ResultsViewModel::class.java)

        // Saved state wins over AppState; the restored dates only matter for the custom index,
        // since fixed spans are recomputed from the current time.
        if(savedInstanceState != null) {
            actualRangeNumber = savedInstanceState.getInt(RANGE_NUMBER, actualRangeNumber)
            rangeStart = Date(savedInstanceState.getLong(RANGE_START, rangeStart.time))
            rangeEnd = Date(savedInstanceState.getLong(RANGE_END, rangeEnd.time))
        } else
            actualRangeNumber = AppState.instance.resultRangeNumber

        rangeSpinner.setSelection(actualRangeNumber)
        // Called directly, independent of whether setSelection triggers the listener, so the view
        // model always gets a span.
        setMeasurementsRange()

        viewModel.rangeMeasurements.observe(this, Observer<List<Measurement>> {
            // A null list is treated as empty, which yields the blank placeholder row.
            allMeasurements = it ?: listOf()
            initMeasurementList()
            adapter.notifyDataSetChanged()
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.fr_results_menu, menu)

        Tools.setMenuTextColor(activity!!, activity!!.findViewById<Toolbar>(R.id.toolBar), R.id.action_statistic, android.R.color.black)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when(item?.itemId) {
            R.id.action_statistic -> {
                startActivity(Intent(activity, StatisticActivity::class.java))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun setMeasurementsRange() {
        var endTime = Date()
        val startTime: Date
        // For example, index 1 gives start = now.dayBefore(30) and end = now, while index 3 keeps
        // the previously stored bounds unchanged.
        when(actualRangeNumber) {
            0 -> startTime = endTime.dayBefore(6)
            1 -> startTime = endTime.dayBefore(30)
            2 -> startTime = endTime.dayBefore(364)
            else -> {
                startTime = rangeStart
                endTime = rangeEnd
            }
        }
        // Written back so saved state and the date pickers start from the span actually shown.
        rangeStart = startTime
        rangeEnd = endTime

        startTextView.text = startTime.shortDateString()
        endTextView.text = endTime.shortDateString()

        viewModel.setDateRange(rangeStart, rangeEnd)
    }

    private fun setWindowTitle() {
        activity?.title = getString(R.string.results_title)
    }

    private fun initMeasurementList() {
        // Keyed by the raw type value, which is matched against MeasurementType ordinals below;
        // measurements with a null or unlisted type are dropped.
        val groupedMeasurementList = mutableMapOf<Int?, MutableList<Measurement>>()
        allMeasurements.forEach {
            val measurementType = it.type
            val list = groupedMeasurementList.getOrPut(measurementType) { mutableListOf() }
            list.add(it)
        }

        tableForAdapter.clear()
        POSSIBLE_MEASUREMENTS.forEach { type ->
            groupedMeasurementList[type.ordinal]?.let {
                tableForAdapter.add(MeasurementsForType(type, it))
            }
        }

        // Placeholder row when there is nothing to show
        if(tableForAdapter.isEmpty())
            // The layout id goes in as the only entry, so the list always has at least one row.
            tableForAdapter.add(R.layout.item_results_blank)
    }

    private fun showDatePickerDialog(tag:String) {
        val dialog = DatePickerFragment()
        val calendar = Calendar.getInstance()
        // The tag both picks which bound seeds the dialog and becomes the dialog's fragment tag.
        calendar.setTime(if(tag == "start") rangeStart else rangeEnd)
        dialog.setListner(this)
        dialog.setDate(calendar)
        dialog.show(activity!!.supportFragmentManager, tag)
    }

    override fun returnDate(date: Calendar, tag: Any?) {
        // Any tag other than "start" updates the end bound.
        if(tag == "start")
            rangeStart = date.time
        else
            rangeEnd = date.time

        // Switching to the custom index makes setMeasurementsRange keep the picked date instead of
        // recomputing a fixed span; actualRangeNumber is set directly so the new value holds
        // before setMeasurementsRange reads it.
        rangeSpinner.setSelection(ranges.size -1)
        actualRangeNumber = ranges.size - 1
        setMeasurementsRange()
    }
}
