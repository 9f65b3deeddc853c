/*
 * Passes the repository's product and productId LiveData to the activity, and fetches the last
 * weight recorded for a product on the IO dispatcher.
 */
package ru.ralneren.android.calcmycalories.product

import android.app.Application
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import ru.ralneren.android.calcmycalories.BaseViewModel
import ru.ralneren.android.calcmycalories.data.Product

class SelectWeightViewModel(application: Application) : BaseViewModel(application) {

    val product: LiveData<Product> = repository.product
    val productId: MutableLiveData<Long> = repository.productId
    val lastWeight: MutableLiveData<Double> = MutableLiveData()

    fun getLastWeightForProduct(id: Long): Job = scope.launch(Dispatchers.IO) {
        // postValue is used because this runs off the main thread.
        lastWeight.postValue(repository.getLastWeightForProduct(id))
    }

}
