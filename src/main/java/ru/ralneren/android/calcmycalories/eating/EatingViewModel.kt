/*
 * Exposes a day's eating data to the UI as LiveData taken from the inherited repository: the
 * selected date, the daily calorie limit and the day's eating records. Writes to measurements,
 * foods and products are launched as coroutines on the IO dispatcher in the inherited scope, so
 * the repository call runs off the main thread.
 */
package ru.ralneren.android.calcmycalories.eating

import android.app.Application
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Transformations

import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import ru.ralneren.android.calcmycalories.BaseViewModel
import ru.ralneren.android.calcmycalories.data.Eating
import ru.ralneren.android.calcmycalories.data.Food
import ru.ralneren.android.calcmycalories.data.Measurement
import ru.ralneren.android.calcmycalories.data.Product
import ru.ralneren.android.calcmycalories.measurement.MeasurementType

class EatingViewModel(application: Application):BaseViewModel(application){

    val actualDate: MutableLiveData<Date>
    val maxCalories: LiveData<Double?>
    /**
     * A plain list rather than LiveData, so changing it notifies no observers; clearSelected
     * empties it.
     */
    val selected = mutableListOf<Boolean>()

    private val maxCaloriesMeasurement: LiveData<Measurement?>
    private val _dayEating: LiveData<List<Eating>>
    val dayEating
        get() = _dayEating

    init {
        actualDate = repository.eatingActualDay
        maxCaloriesMeasurement = repository.maxCaloriesMeasurement
        // Emits null while no limit measurement exists, so observers must handle a missing limit.
        maxCalories = Transformations.map(maxCaloriesMeasurement){it?.value}
        _dayEating = repository.dayEating
    }

    fun clearSelected(){
        selected.clear()
    }

    // Updates the existing max-calories measurement, or stores a new one if there is none yet
    fun setMaxCalories(newValue: Double){
        // The loaded measurement is edited in place and re-dated to the selected day, or to the
        // current time when no day is set. The insert branch runs only when the source holds no
        // measurement.
        maxCaloriesMeasurement.value?.also {
            it.value = newValue
            it.date = actualDate.value?:Date()
            update(it)
        } ?: Measurement(MeasurementType.MAXCALORIES, newValue, date = actualDate.value).also { insert(it) }
    }

    /**
     * Each write returns its Job, so a caller can join or cancel it.
     */
    fun insert(measurement: Measurement) = scope.launch(Dispatchers.IO){ repository.insert(measurement)}
    fun update(measurement: Measurement) = scope.launch(Dispatchers.IO){ repository.update(measurement)}
    fun update(food: Food) = scope.launch(Dispatchers.IO) { repository.update(food)}
    fun update(foods: List<Food>) = scope.launch(Dispatchers.IO) {repository.updateFoods(foods)}
    fun delete(food: Food) = scope.launch(Dispatchers.IO) {repository.delete(food)}
    fun insert(food: Food) = scope.launch(Dispatchers.IO) {repository.insert(food)}
    fun delete(product: Product) = scope.launch(Dispatchers.IO) {repository.delete(product)}


}
