/*
 * Edits one stored measurement: the record arrives through the view model's LiveData, is copied
 * into the input fields according to its type, and when the floating button is pressed the field
 * text is parsed back into it and handed to the view model to save. An id passed in the launching
 * intent is written to the shared measurementId. The date and time pickers change the record's
 * date in memory only, and nothing is saved until the button is pressed.
 */
package ru.ralneren.android.calcmycalories.measurement

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AppCompatActivity
import android.text.InputType
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import java.util.Calendar
import java.util.Date

import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.common.DatePickerFragment
import ru.ralneren.android.calcmycalories.common.TimePickerFragment
import ru.ralneren.android.calcmycalories.data.Measurement
import ru.ralneren.android.calcmycalories.shortDateString
import ru.ralneren.android.calcmycalories.shortTimeString
import ru.ralneren.android.calcmycalories.toStringOrNull

class MeasurementEditActivity : AppCompatActivity(),
        DatePickerFragment.OnFragmentInteractionListener, TimePickerFragment.OnFragmentInteractionListener {

    private lateinit var viewModel: MeasurementEditViewModel
    /**
     * Latest record delivered by the observer. It is null until the first emission, and while it
     * is null the save button only closes the screen and picker results are dropped.
     */
    private var measurement: Measurement? = null


    /**
     * The keyboard is closed before any menu action. The Up arrow behaves like Back, so leaving
     * this way does not save the record.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {

        hideKeyboard()

        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_measurement_edit)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Done or Enter on the main field only closes the keyboard, and returning true consumes
        // the action.
        findViewById<EditText>(R.id.measurementValue).setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL) {
                hideKeyboard(view)
                true
            } else {
                false
            }
        }

        // Shows the current date and time until a loaded record supplies its own.
        setDateTime(Date())

        val dateButton = findViewById<LinearLayout>(R.id.dateButton)
        dateButton.setOnClickListener {
            hideKeyboard()
            showDatePickerDialog()
        }

        val timeButton = findViewById<LinearLayout>(R.id.timeButton)
        timeButton.setOnClickListener {
            hideKeyboard()
            showTimePickerDialog()
        }

        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setOnClickListener {
            hideKeyboard()

            // The record's type picks which fields are read back; a null type is treated as index
            // 0 of MeasurementType.
            measurement?.let {
                when(MeasurementType.values()[it.type?:0]) {

                    MeasurementType.NOTE -> {
                        it.text = findViewById<EditText>(R.id.measurementValue).text.toString()
                    }
                    MeasurementType.BLOODPRESSURE -> {
                        val value = findViewById<EditText>(R.id.measurementValue).text.toString().toDoubleOrNull()
                        val subValue = findViewById<EditText>(R.id.measurementSubValue).text.toString().toDoubleOrNull()

                        it.value = value?:0.0
                        it.subValue = subValue?:0.0
                    }
                    else -> {
                        val value = findViewById<EditText>(R.id.measurementValue).text.toString().toDoubleOrNull()

                        it.value = value?:0.0
                    }
                }

                // Saves the edited record, including any date changed through the pickers, on a
                // background dispatcher; the activity closes right after without waiting for the
                // save.
                viewModel.update(it)
            }
            onBackPressed()
        }

        // The view model must exist before handleIntent below writes to it, because reading the
        // lateinit field earlier would throw.
        viewModel = ViewModelProviders.of(this).get(MeasurementEditViewModel::class.java)
        // Each emitted record replaces the held one and refills the form, so a re-emission
        // overwrites anything typed but not yet saved.
        viewModel.measurement.observe(this, Observer { measurement ->
            this.measurement = measurement
            updateMeasurementInfo()
        })

        handleIntent(intent)

        // Keeps the keyboard closed when the screen first opens.
        hideKeyboard(findViewById(R.id.measurementValue))
    }

    /**
     * A new intent for an already running instance only switches the record id.
     */
    override fun onNewIntent(intent: Intent) {
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        // The id is read only under this exact key; without the extra, the current id is left
        // unchanged.
        if (intent.hasExtra("calcmycalories.MEARSUMENT.ID")) {
            viewModel.measurementId.value = intent.getLongExtra("calcmycalories.MEARSUMENT.ID", 0L)
        }
    }

    private fun hideKeyboard(view: View? = null) {

        // Uses the given view, else the focused one, else a new detached view, only to obtain a
        // window token.
        val v = view?: currentFocus?: View(this)
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, 0)

        // Moving focus to a neutral layout takes the cursor out of the input fields.
        findViewById<LinearLayout>(R.id.focusable_view).requestFocus()
    }

    private fun updateMeasurementInfo() {

        // Fills the form from the held record and does nothing while it is null.
        measurement?.let { measurement ->

            val type = MeasurementType.values()[measurement.type?:0]

            when(type) {

                // Notes are free text, so the field switches to a sentence-capitalised text
                // keyboard without suggestions.
                MeasurementType.NOTE -> {
                    findViewById<EditText>(R.id.measurementValue).setText(measurement.text)
                    findViewById<EditText>(R.id.measurementValue).inputType =
                            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                            InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                            InputType.TYPE_CLASS_TEXT
                    findViewById<EditText>(R.id.measurementValue).hint = type.hint
                }

                // Blood pressure fills two decimal fields, value and then subValue, with systolic
                // and diastolic hints, and reveals the second field and the divider.
                MeasurementType.BLOODPRESSURE -> {
                    findViewById<EditText>(R.id.measurementValue).setText(measurement.value.toStringOrNull())
                    findViewById<EditText>(R.id.measurementSubValue).setText(measurement.subValue.toStringOrNull())

                    findViewById<EditText>(R.id.measurementValue).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    findViewById<EditText>(R.id.measurementSubValue).inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL

                    findViewById<EditText>(R.id.measurementValue).hint = MeasurementType.BLOODPRESSURE_SYSTOLIC.hint
                    findViewById<EditText>(R.id.measurementSubValue).hint = MeasurementType.BLOODPRESSURE_DIASTOLIC.hint

                    findViewById<EditText>(R.id.measurementSubValue).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.measurementDivider).visibility = View.VISIBLE
                }
                else -> {
                    // Any other type is a single decimal value; the second field and the divider
                    // are not changed here.
                    findViewById<EditText>(R.id.measurementValue).setText(measurement.value.toStringOrNull())
                    findViewById<EditText>(R.id.measurementValue).inputType =
                            InputType.TYPE_CLASS_NUMBER or
                            InputType.TYPE_NUMBER_FLAG_DECIMAL

                    findViewById<EditText>(R.id.measurementValue).hint = type.hint
                }
            }

            // A record without a date shows the current time, but its date field stays null until
            // a picker sets it.
            setDateTime(measurement.date?: Date())

            title = type.localizedName
        }
    }
    
    private fun setDateTime(date: Date) {

        val dateString = "Дата - ${date.shortDateString()}"
        val timeString = "Время - ${date.shortTimeString()}"

        findViewById<TextView>(R.id.dateValue).text = dateString
        findViewById<TextView>(R.id.timeValue).text = timeString
    }

    private fun showDatePickerDialog() {

        val datePickerFragment = DatePickerFragment()
        val currentDate = Calendar.getInstance()
        // Opens on the record's date, or on now if it has none; setListner routes the picked value
        // back to this activity.
        currentDate.time = measurement?.date?:Date()
        datePickerFragment.setListner(this)
        datePickerFragment.setDate(currentDate)
        datePickerFragment.show(supportFragmentManager, "datePicker")
    }
    private fun showTimePickerDialog() {

        val timePickerFragment = TimePickerFragment()
        val currentTime = Calendar.getInstance()
        currentTime.time = measurement?.date?:Date()
        timePickerFragment.setListner(this)
        timePickerFragment.setTime(currentTime)
        timePickerFragment.show(supportFragmentManager, "timePicker")
    }
    
    /**
     * The picked Calendar replaces the record's whole date in memory, and the !! below cannot fail
     * because the date was just assigned.
     */
    override fun returnDate(date: Calendar, tag: Any?) {
        measurement?.let {
            it.date = date.time
            setDateTime(it.date!!)
        }
    }
    
    /**
     * Time results take the same path, so the returned Calendar is stored as the whole date, just
     * like a date result.
     */
    override fun returnTime(date: Calendar, tag: Any?) {
        returnDate(date, tag)
    }
}
