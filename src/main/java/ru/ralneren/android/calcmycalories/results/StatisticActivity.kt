/*
 * Builds the statistics screen from the live list of measurements. On each change the rows are
 * cleared, and one row is inflated per type that has records, in the order of
 * ResultsFragment.POSSIBLE_MEASUREMENTS. statisticText supplies the figures for a row. A blank
 * item is shown when no type has records.
 */
package ru.ralneren.android.calcmycalories.results

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView

import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.data.Measurement
import ru.ralneren.android.calcmycalories.measurement.MeasurementType
import ru.ralneren.android.calcmycalories.measurement.MeasurementViewModel
import ru.ralneren.android.calcmycalories.toStringOrNull

/**
 * For each type of the results screen that has records: their count and the lowest, highest and
 * average value (blood pressure as value/subValue).
 */
class StatisticActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistic)
        setSupportActionBar(findViewById(R.id.toolBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.statistic_title)

        val list = findViewById<LinearLayout>(R.id.statisticList)
        ViewModelProviders.of(this).get(MeasurementViewModel::class.java).allMeasurements.observe(this, Observer { measurements ->
            list.removeAllViews()
            ResultsFragment.POSSIBLE_MEASUREMENTS.forEach { type ->
                val ofType = measurements?.filter { it.type == type.ordinal } ?: listOf()
                if (ofType.isNotEmpty()) {
                    val row = layoutInflater.inflate(R.layout.item_result, list, false)
                    row.findViewById<TextView>(R.id.dateView).text = type.localizedName
                    row.findViewById<TextView>(R.id.textView).text = statisticText(type, ofType)
                    list.addView(row)
                }
            }
            // Runs only when no type had records.
            if (list.childCount == 0) layoutInflater.inflate(R.layout.item_results_blank, list)
        })
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun statisticText(type: MeasurementType, measurements: List<Measurement>): String {
        // A null value or subValue counts as 0.0. For values 70 and null, the lowest figure is 0.0
        // and the average is 35.0.
        val values = measurements.map { it.value ?: 0.0 }
        val subValues = measurements.map { it.subValue ?: 0.0 }
        // Figures keep one decimal: an average of 70, 71 and 73 gives 71.3.
        fun figure(of: (List<Double>) -> Double): String {
            // Math.rint rounds ties to even: an average of 71.25 becomes 712.5 after multiplying,
            // then 712, and shows as 71.2.
            fun rounded(list: List<Double>) = (Math.rint(of(list) * 10) / 10).toStringOrNull()!!
            return if (type == MeasurementType.BLOODPRESSURE) "${rounded(values)}/${rounded(subValues)}" else rounded(values)
        }
        // The list is never empty here, because only types with records reach this method.
        return getString(R.string.statistic_row, measurements.size,
                figure { it.min() }, figure { it.max() }, figure { it.average() })
    }
}
