/*
 * Gives the results screen the repository's date-range and range-measurement LiveData.
 * setDateRange writes into the same MutableLiveData instance the repository returned when this
 * model was built.
 */
package ru.ralneren.android.calcmycalories.results

import android.app.Application
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import java.util.Date
import ru.ralneren.android.calcmycalories.BaseViewModel
import ru.ralneren.android.calcmycalories.data.CMCRepository
import ru.ralneren.android.calcmycalories.data.Measurement

class ResultsViewModel(application: Application): BaseViewModel(application) {

    val measurementsRangeOfDates: MutableLiveData<CMCRepository.DayRange> = repository.measurementsRangeOfDates
    val rangeMeasurements: LiveData<List<Measurement>> = repository.rangeMeasurements

    fun setDateRange(start: Date, end: Date) {
        // LiveData.setValue must be called on the main thread.
        measurementsRangeOfDates.value = CMCRepository.DayRange(start, end)
    }

}
