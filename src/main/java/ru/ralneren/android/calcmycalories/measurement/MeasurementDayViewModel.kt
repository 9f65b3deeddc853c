/*
 * Exposes the repository's current day and that day's measurements, and runs inserts, updates and
 * deletes on the IO dispatcher within BaseViewModel's scope.
 */
package ru.ralneren.android.calcmycalories.measurement

import android.app.Application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import ru.ralneren.android.calcmycalories.BaseViewModel
import ru.ralneren.android.calcmycalories.data.Measurement

class MeasurementDayViewModel(application: Application) : BaseViewModel(application) {

    val actualDate = repository.measurementsActualDay
    val dayMeasurements = repository.dayMeasurements

    /**
     * These are per-row selection flags. Null means no selection is in progress.
     */
    var selected: MutableList<Boolean>? = null

    /**
     * Each write returns its Job, so the caller can wait for it or cancel it.
     */
    fun insert(measurement: Measurement) = scope.launch(Dispatchers.IO) {
        repository.insert(measurement)
    }

    fun update(measurement: Measurement) = scope.launch(Dispatchers.IO) {
        repository.update(measurement)
    }

    fun delete(measurements: List<Measurement>) = scope.launch(Dispatchers.IO) {
        repository.deleteMeasurements(measurements)
    }

}
