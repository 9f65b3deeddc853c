/*
 * Supplies measurement data to the UI. It exposes the repository's observable list of all
 * measurements and offers single and batch inserts, which run on the IO dispatcher in the base
 * class's coroutine scope.
 */
package ru.ralneren.android.calcmycalories.measurement

import android.app.Application
import android.arch.lifecycle.LiveData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import ru.ralneren.android.calcmycalories.BaseViewModel
import ru.ralneren.android.calcmycalories.data.Measurement

class MeasurementViewModel(application: Application): BaseViewModel(application) {

    val allMeasurements: LiveData<List<Measurement>> = repository.allMeasurements

    val newMeasurements = mutableListOf<Measurement>()

    /**
     * Returns the launched Job at once, and the repository write runs on a background thread.
     */
    fun insert(measurement: Measurement) = scope.launch(Dispatchers.IO) {
        repository.insert(measurement)
    }

    fun insert(measurements: List<Measurement>) = scope.launch(Dispatchers.IO) {
        repository.insertMeasurements(measurements)
    }

}
