/*
 * Narrows the products list to the selected group. It rebuilds the adapter rows as an optional
 * header holding the group name, followed by that group's products whose names match the filter. A
 * parallel list of selection flags is kept alongside the rows. All state comes from the parent
 * activity and from the view model's selection map.
 */
package ru.ralneren.android.calcmycalories.product

import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.data.Product
import ru.ralneren.android.calcmycalories.data.ProductGroup

class ProductsInGroupListActivity : ProductsListActivity() {

    override fun initFilteredListWith(filterString: String) {
        val allProductsList = if (filterString.isEmpty()) allProductsList
        else allProductsList.filter {
            // This is a case-insensitive substring match, and a product with a null name never
            // matches.
            it.name?.toUpperCase()?.contains(filterString.toUpperCase()) == true
        }

        tableForAdapter.clear()
        if (isDeleteMode) {
            if (selectedForAdapter != null) {
                selectedForAdapter!!.clear()
            } else {
                selectedForAdapter = ArrayList()
            }
        } else {
            selectedForAdapter = null
        }

        // Header row with the name of the selected group
        selectedGroupId?.let {
            for (group: ProductGroup in allGroupsList) {
                if (group.id == selectedGroupId) {
                    tableForAdapter.add(getString(R.string.product_group) + " " + group.name)
                    if (viewModel.selectedProducts != null) {
                        // The header row is not a product, so it gets false to keep the flag
                        // indices aligned with the rows.
                        selectedForAdapter!!.add(false)
                    }
                    break
                }
            }
        }

        allProductsList.forEach { it: Product ->
            if (it.groupId != null && it.groupId == selectedGroupId) {
                tableForAdapter.add(it)
                val selectedProducts = viewModel.selectedProducts
                if (selectedProducts != null) {
                    // A product absent from the selection map counts as unselected.
                    selectedForAdapter!!.add(selectedProducts[it.id] ?: false)
                }
            }
        }

        checkAllSelected()
    }
}
