/*
 * Lists the measurements of one day, except daily calorie limit entries, and opens an editor when
 * one is tapped. It also has a delete mode for removing several entries at once. Delete mode
 * exists exactly while viewModel.selected is non-null: that list holds one Boolean per shown
 * measurement, in the same order, and the activity hands the same list to the adapter. The view
 * model supplies the day's measurements and the date as LiveData. The date comes from an intent
 * extra and becomes the window title.
 */
package ru.ralneren.android.calcmycalories.measurement

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EdgeEffect

import java.text.DateFormat
import java.util.Date

import kotlinx.android.synthetic.main.activity_measurement_day_list.*

import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.common.Tools
import ru.ralneren.android.calcmycalories.data.Measurement

class MeasurementDayListActivity : AppCompatActivity() {

    companion object {
        /**
         * Extra key that carries the id of the tapped measurement to MeasurementEditActivity.
         */
        const val MEARSUMENT_ID = "calcmycalories.MEARSUMENT.ID"
    }

    private lateinit var viewModel: MeasurementDayViewModel
    private var actualDate: Date = Date()
    /**
     * Milliseconds taken from the intent's date extra, or the creation time when there is none; it
     * is pushed into viewModel.actualDate, and actualDate mirrors that LiveData for the title.
     */
    private var actualTime = Date().time
    private lateinit var adapter: MeasurementDayListAdapter
    private var dayMeasurements: List<Measurement> = listOf()
    /**
     * When false, the next measurements emission keeps the existing selection instead of resetting
     * it; the observer then sets it back to true.
     */
    private var needToAdjustSelected = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measurement_day_list)
        setSupportActionBar(toolBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The button only acts in delete mode: it removes the checked entries and then leaves
        // delete mode.
        fab.setOnClickListener { _ ->
            if (isDeleteMode()){
                deleteSelected()
                setDeleteMode(false)
            }
        }
        fab.hide()

        check_all_box.setOnClickListener {view ->
            viewModel.selected?.let {list ->
                for (i in 0 until list.size) list.set(i, (view as CheckBox).isChecked)
                updateTable()
                adapter.notifyDataSetChanged()
            }
        }

        // Must run before the view model's date is seeded below, since that seed uses actualTime.
        handleIntent(getIntent())

        adapter = MeasurementDayListAdapter(this)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter.onItemClick = { pos: Int ->
            if (isDeleteMode()) {
                // In delete mode the handler does not change the selection; it only refreshes the
                // button, the counter and the check-all box from the list.
                updateTable()
            } else {
                val intent = Intent(this, MeasurementEditActivity::class.java)
                // pos indexes the filtered dayMeasurements, the same list given to the adapter.
                intent.putExtra(MEARSUMENT_ID, dayMeasurements[pos].id)
                startActivity(intent)
            }
        }

        // After a configuration change the view model already holds the selection state
        if (savedInstanceState != null) needToAdjustSelected = false

        viewModel = ViewModelProviders.of(this).get(MeasurementDayViewModel::class.java)

        // Starts the adapter with an empty list so it has data before the first emission.
        adapter.setMeasurements(dayMeasurements, viewModel.selected)
        viewModel.dayMeasurements.observe(this, Observer { measurements ->
            // Daily calorie limit entries are not listed
            dayMeasurements = measurements?.filter { measurement -> measurement.type == null || measurement.type != MeasurementType.MAXCALORIES.ordinal } ?: listOf()
            if (needToAdjustSelected) {
                // Rebuilds the selection as all false, one entry per filtered measurement. This
                // keeps indexes aligned when the day's data changes.
                initSelectedList()
            } else {
                needToAdjustSelected = true
            }
            updateTable()
            adapter.setMeasurements(dayMeasurements, viewModel.selected)
        })
        viewModel.actualDate.observe(this, Observer { date ->
            date?.let {
                actualDate = it
                setWindowTitle()
            }
        })
        // Seeds the date only when the view model has none, so a recreated activity keeps its
        // date.
        if (viewModel.actualDate.value == null) viewModel.actualDate.value = Date(actualTime)


        recyclerView.edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
            protected override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
                val edgeEffect = EdgeEffect(view.context)
                edgeEffect.color = Color.GRAY
                return edgeEffect
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.options_delete_menu, menu)
        // The menu must be inflated before adjustMenuAndTitle looks up the delete item on the
        // toolbar.
        adjustMenuAndTitle()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                // In delete mode the Up button cancels the mode instead of navigating back.
                if (!isDeleteMode()) {
                    onBackPressed()
                } else {
                 setDeleteMode(false)
                }
                true
            }
            R.id.action_delete -> {
                setDeleteMode(!isDeleteMode())
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onNewIntent(intent: Intent) {
        handleIntent(intent)
        // If the new intent has no date extra, actualTime keeps its previous value, and that value
        // is pushed again.
        viewModel.actualDate.value = Date(actualTime)
    }

    private fun handleIntent(intent: Intent) {
        if (intent.hasExtra("calcmycalories.DATE.PARAMETER")) actualTime = intent.getLongExtra("calcmycalories.DATE.PARAMETER", Date().time)
    }

    private fun setWindowTitle() {
        // Long, locale-dependent date format.
        val title = DateFormat.getDateInstance(DateFormat.LONG).format(actualDate)
        setTitle(title)
    }

    private fun isDeleteMode(): Boolean = (viewModel.selected != null)
    private fun setDeleteMode(mode: Boolean) {
        if (mode) {
            // A fresh empty list, which initSelectedList below fills with one false per
            // measurement.
            viewModel.selected = mutableListOf()
            fab.show()
        } else {
            viewModel.selected = null
            fab.hide()
        }
        initSelectedList()
        // Hands the adapter the new list, or null when leaving delete mode.
        adapter.setMeasurements(dayMeasurements, viewModel.selected)
        adjustMenuAndTitle()
    }

    private fun initSelectedList() {
        viewModel.selected?.let { list ->
            list.clear()
            dayMeasurements.forEach { list.add(false) }
        }
    }

    private fun updateTable() {
        checkFabEnabled()
        checkAllSelected()
    }

    private fun adjustMenuAndTitle(){
        val item = toolBar.menu.findItem(R.id.action_delete)
        if (viewModel.selected != null) {
            title = getString(R.string.title_activity_delete)
            val menuTitle = getString(R.string.action_cancel)
            item.icon = null
            item.title = menuTitle
            Tools.setMenuTextColor(this, toolBar, R.id.action_delete, android.R.color.black)
            selectAllView.visibility = View.VISIBLE
        } else {
            setWindowTitle()
            item.icon = getDrawable(R.drawable.ic_menu_delete)
            item.title = getString(R.string.action_delete)
            selectAllView.visibility = View.GONE
        }
        checkFabEnabled()
    }

    private fun checkFabEnabled() {
        viewModel.selected?.let { list ->
            if (!list.fold(true) { all, isSelected -> all && !isSelected }) {
                fab.isEnabled = true
                fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorRedTitle))
            } else {
                fab.isEnabled = false
                fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrayForDisabled))
            }
            adjustSelectedCounter()
        }
    }

    private fun adjustSelectedCounter() {
        if (!isDeleteMode()) return
        viewModel.selected!!.let { list ->
            val all = list.size
            // For example, [true, false, true] gives 2 selected of 3, shown as the text followed
            // by " 2/3".
            val selected = list.fold(0) { cnt, isSelected -> if (isSelected) cnt + 1 else cnt }
            val counterText = this.getString(R.string.deleting_selected) + ' ' + selected + '/' + all
            selected_count_text_vew.text = counterText
        }
    }

    private fun checkAllSelected() {
        if (!isDeleteMode()) return
        val selected = viewModel.selected!!
        // An empty list folds to true, so the box is checked when the day has no listed
        // measurements.
        val allSelected = selected.fold(true) { all, isSelected -> all && isSelected }
        check_all_box.isChecked = allSelected
    }

    private fun deleteSelected() {
        val toDeleteList = mutableListOf<Measurement>()
        var i = 0
        // Pairs each measurement with the selection entry at the same index. This relies on both
        // lists having the same size and order.
        for (measurement in dayMeasurements) {
            if (viewModel.selected!![i]) toDeleteList.add(measurement)
            i += 1
        }
        // The view model is called only when at least one entry is checked.
        if (!toDeleteList.isEmpty()) viewModel.delete(toDeleteList.toList())
    }

}
