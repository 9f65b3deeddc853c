/*
 * Shows a 24-hour time picker and passes the chosen time to a registered listener. setTime stores
 * the date parts, and onTimeSet merges them with the picked hour and minute so the date is kept.
 * Unlike the date picker, this passes the picker view's tag, not the fragment's.
 */
package ru.ralneren.android.calcmycalories.common

import android.app.Dialog
import android.app.TimePickerDialog
import android.os.Bundle
import android.support.v4.app.DialogFragment
import android.widget.TimePicker

import java.util.Calendar

class TimePickerFragment : DialogFragment(), TimePickerDialog.OnTimeSetListener {

    private var mYear: Int = 0
    private var mMonth: Int = 0
    private var mDay: Int = 0

    private var mHourOfDay: Int = 0
    private var mMinute: Int = 0
    /**
     * Private and never reassigned, so the dialog always opens in 24-hour mode.
     */
    private var mIs24HourView: Boolean = true

    private var listener: OnFragmentInteractionListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return TimePickerDialog(activity!!, this, mHourOfDay, mMinute, mIs24HourView)
    }

    interface OnFragmentInteractionListener {
        fun returnTime(date: Calendar, tag: Any?)
    }

    fun setListner(listener: OnFragmentInteractionListener) {
        this.listener = listener
    }

    fun setTime(newDate: Calendar?) {
        val currentDate = newDate ?: (Calendar.getInstance())
        mYear = currentDate.get(Calendar.YEAR)
        mMonth = currentDate.get(Calendar.MONTH)
        mDay = currentDate.get(Calendar.DAY_OF_MONTH)

        mHourOfDay = currentDate.get(Calendar.HOUR_OF_DAY)
        mMinute = currentDate.get(Calendar.MINUTE)
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        val date = Calendar.getInstance()
        // Seconds and milliseconds are not set, so they come from the moment the time is picked.
        date.set(mYear, mMonth, mDay, hourOfDay, minute)
        // view is nullable here, so the tag passed on is null when no view is given.
        listener?.returnTime(date, view?.tag)
    }

}
