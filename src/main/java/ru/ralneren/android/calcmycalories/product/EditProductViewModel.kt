/*
 * Gives the edit-product screen the product being edited, its id and all product groups, taken
 * directly from the repository inherited from BaseViewModel. Each write is launched in the
 * inherited scope on Dispatchers.IO, which keeps the repository call off the main thread. The
 * returned Job lets a caller wait for or cancel the write; two writes launched back to back may
 * run concurrently.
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
import ru.ralneren.android.calcmycalories.data.ProductGroup

class EditProductViewModel(application: Application) : BaseViewModel(application) {
    val product: LiveData<Product> = repository.product
    /**
     * This is the same object as repository.productId, so a value set here is seen by the
     * repository.
     */
    val productId: MutableLiveData<Long> = repository.productId
    val productGroups: LiveData<List<ProductGroup>> = repository.allProductGroups

    fun insert(productGroup: ProductGroup): Job {
        return scope.launch(Dispatchers.IO) {
            repository.insert(productGroup)
        }
    }

    fun insert(product: Product): Job {
        return scope.launch(Dispatchers.IO) {
            repository.insert(product)
        }
    }

    fun update(product: Product): Job {
        return scope.launch(Dispatchers.IO) {
            repository.update(product)
        }
    }
}
