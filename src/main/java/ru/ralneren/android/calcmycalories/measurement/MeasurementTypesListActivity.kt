/*
 * Shows a scrolling list of measurement types with an Up button in the toolbar. onCreate attaches
 * a MeasurementTypesAdapter and a vertical LinearLayoutManager to the RecyclerView, fills the
 * adapter from the predefined measurement list, and tints the overscroll glow gray. Pressing Up
 * simply performs back navigation.
 */
package ru.ralneren.android.calcmycalories.measurement

import android.graphics.Color
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.EdgeEffect

import ru.ralneren.android.calcmycalories.R

class MeasurementTypesListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measurement_types_list)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val listAdapter = MeasurementTypesAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = listAdapter
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        // The adapter gets every entry of POSSIBLE_MEASUREMENTS except the last. dropLast returns
        // a new list, so the shared list is not changed; with four entries, three rows appear.
        listAdapter.setMeasurement(MeasurementFragment.POSSIBLE_MEASUREMENTS.dropLast(1))
        // Each scroll edge gets a new EdgeEffect tinted gray in place of the theme's glow color.
        findViewById<RecyclerView>(R.id.recyclerView).edgeEffectFactory = object : RecyclerView.EdgeEffectFactory() {
            override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
                val edgeEffect = EdgeEffect(view.context)
                edgeEffect.color = Color.GRAY
                return edgeEffect
            }
        }
    }

    /**
     * Consumes the toolbar Up item by going back, and passes any other item to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
