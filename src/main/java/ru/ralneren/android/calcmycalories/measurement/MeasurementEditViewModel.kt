/*
 * Connects the edit screen to the repository. It exposes the repository's own measurement and
 * measurementId LiveData objects, so an id written here is the repository's value, and it runs
 * saves on the IO dispatcher.
 */
package ru.ralneren.android.calcmycalories.measurement

import android.app.Application
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import ru.ralneren.android.calcmycalories.BaseViewModel
import ru.ralneren.android.calcmycalories.data.Measurement

class MeasurementEditViewModel(application: Application) : BaseViewModel(application) {

    val measurement: LiveData<Measurement?> = repository.measurement
    val measurementId: MutableLiveData<Long> = repository.measurementId

    fun update(measurement: Measurement): Job = scope.launch(Dispatchers.IO) {
        repository.update(measurement)
    }
}
