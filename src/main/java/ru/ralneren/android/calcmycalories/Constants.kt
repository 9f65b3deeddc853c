/*
 * Holds the request codes for activity results, the action name of the local date-change
 * broadcast, and a measurement name that is read from string resources.
 */
package ru.ralneren.android.calcmycalories

import android.annotation.SuppressLint
import android.content.Context

@SuppressLint("StaticFieldLeak")
object Constants {

    const val newEatingActivityRequestCode = 1
    const val selectWeightActivityRequestCode = 2
    const val createNewProductActivityRequestCode = 3
    const val showProductInGroupActivityRequestCode = 4
    const val changeWeightActivityRequestCode = 5
    const val showMeasurementTypesActivityRequestCode = 6
    const val showMeasurementDayActivityRequestCode = 7

    const val SERVER_CHANGE_DATE: String = "calcmycalories.server.change.date"

    /**
     * Must be set by build before it is first read; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var MEASUREMENT_WEIGHT: String

    fun build(context: Context) {
        // Resolved against the given context's current locale.
        MEASUREMENT_WEIGHT = context.getString(R.string.measurement_weight)
    }

}
