/*
 * Gives the product list screen the repository's products, groups, recent constraints and recent
 * products. It also holds nullable selection maps keyed by Long. insert and delete each start a
 * coroutine on Dispatchers.IO in the inherited scope, which keeps repository writes off the main
 * thread, and return its Job.
 */
package ru.ralneren.android.calcmycalories.product

import android.app.Application
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import ru.ralneren.android.calcmycalories.BaseViewModel
import ru.ralneren.android.calcmycalories.data.Product
import ru.ralneren.android.calcmycalories.data.ProductGroup

class ProductsListViewModel(application: Application) : BaseViewModel(application) {
    val allProducts = repository.allProducts
    val allGroups = repository.allProductGroups
    var selectedProducts: MutableMap<Long, Boolean>? = null
    var selectedGroups: MutableMap<Long, Boolean>? = null
    var recentConstraints = repository.recentConstraints
    var recentProducts = repository.recentProducts

    fun insert(product: Product) = scope.launch(Dispatchers.IO) { repository.insert(product) }
    fun delete(product: Product) = scope.launch(Dispatchers.IO) { repository.delete(product) }
    fun delete(productGroup: ProductGroup) = scope.launch(Dispatchers.IO) { repository.delete(productGroup) }

}
