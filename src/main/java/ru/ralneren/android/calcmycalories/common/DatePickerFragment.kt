/*
 * Shows a date picker that cannot go past the current moment and passes the chosen date to a
 * registered listener. setDate and setListner are called before the dialog is shown. setDate also
 * captures hour and minute, which onDateSet copies into the result, so picking a date keeps the
 * earlier time of day.
 */
package ru.ralneren.android.calcmycalories.common

import android.app.DatePickerDialog
import android.app.Dialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.widget.DatePicker

import java.util.Calendar

class DatePickerFragment : DialogFragment(), DatePickerDialog.OnDateSetListener {

    private var mYear: Int = 0
    private var mMonth: Int = 0
    private var mDay: Int = 0

    /**
     * Not shown in the dialog; these are kept only to be copied into the returned Calendar.
     */
    private var mHourOfDay: Int = 0
    private var mMinute: Int = 0

    private var listener: OnFragmentInteractionListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val datePickerDialog = DatePickerDialog(activity!!, this, mYear, mMonth, mDay)

        val datePicker = datePickerDialog.datePicker
        val calendar = Calendar.getInstance()

        // Setting maxDate to now rules out future dates.
        datePicker.maxDate = calendar.timeInMillis
        return datePickerDialog
    }

    interface OnFragmentInteractionListener {
        fun returnDate(date: Calendar, tag: Any?)
    }

    fun setListner(listener: OnFragmentInteractionListener) {
        this.listener = listener
    }

    fun setDate(newDate: Calendar?) {
        val currentDate = newDate ?: (Calendar.getInstance())
        mYear = currentDate.get(Calendar.YEAR)
        mMonth = currentDate.get(Calendar.MONTH)
        mDay = currentDate.get(Calendar.DAY_OF_MONTH)

        mHourOfDay = currentDate.get(Calendar.HOUR_OF_DAY)
        mMinute = currentDate.get(Calendar.MINUTE)
    }

    override fun onDateSet(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
        val date = Calendar.getInstance()
        // Only the fields up to minute are set, so seconds and milliseconds are those of the
        // moment the date is picked.
        date.set(year, month, dayOfMonth, mHourOfDay, mMinute)
        // The fragment's tag is passed so one listener can tell which picker answered.
        listener?.returnDate(date, tag)
    }

}
