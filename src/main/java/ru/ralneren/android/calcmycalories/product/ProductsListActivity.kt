/*
 * Keeps a RecyclerView in step with three LiveData lists from ProductsListViewModel (products,
 * groups, recent products) and with a text filter. Any change to one of them rebuilds
 * tableForAdapter from the cached lists and passes it to the adapter. Delete mode exists while the
 * view model holds selection maps. In that mode taps set checks kept by id, and the floating
 * button deletes instead of creating. Product and group taps open further screens for a result,
 * and an OK result is passed straight on before this activity finishes.
 */
package ru.ralneren.android.calcmycalories.product

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView

import java.util.Date

import ru.ralneren.android.calcmycalories.Constants
import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.common.AppState
import ru.ralneren.android.calcmycalories.data.Product
import ru.ralneren.android.calcmycalories.data.ProductGroup
import ru.ralneren.android.calcmycalories.data.RecentConstraints
import ru.ralneren.android.calcmycalories.dayBefore
import ru.ralneren.android.calcmycalories.endOfDay
import ru.ralneren.android.calcmycalories.startOfDay

/**
 * Lists recent products, groups and products without a group; a tapped product goes on to the
 * weight screen, and the weight chosen there is handed back as this activity's result.
 */
open class ProductsListActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate before any listener or observer can use it.
     */
    protected lateinit var viewModel: ProductsListViewModel
    /**
     * Cached LiveData values; a null emission is stored as an empty list.
     */
    protected var allProductsList: List<Product> = listOf()
    protected var allGroupsList: List<ProductGroup> = listOf()
    private var recentProductsList: List<Product> = listOf()
    /**
     * Mixed rows: a header String, Products and ProductGroups, in display order.
     */
    protected val tableForAdapter = mutableListOf<Any>()
    /**
     * One flag per row of tableForAdapter in delete mode, null otherwise.
     */
    protected var selectedForAdapter: MutableList<Boolean>? = null
    /**
     * Set only when the starting intent carries GROUP_ID; it is passed on to new products.
     */
    protected var selectedGroupId: Long? = null
    private lateinit var adapter: ProductsListAdapter
    private lateinit var filterText: EditText

    /**
     * Delete mode keeps its checks in the view model, so it survives recreation.
     */
    protected val isDeleteMode: Boolean
        get() = viewModel.selectedProducts != null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_products_list)
        setSupportActionBar(findViewById(R.id.toolBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.products_title)

        // hasExtra is checked because getLongExtra would return 0 for a missing key, so null stays
        // the marker for no group.
        if (intent.hasExtra(GROUP_ID)) selectedGroupId = intent.getLongExtra(GROUP_ID, 0L)

        // The same view model instance comes back after recreation, which keeps delete-mode
        // checks.
        viewModel = ViewModelProviders.of(this).get(ProductsListViewModel::class.java)

        adapter = ProductsListAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        adapter.onItemClick = { item ->
            if (isDeleteMode) {
                // Copies the row's flag from selectedForAdapter into the view model by id;
                // checkAllSelected then updates the counter and the button.
                setSelected(item, selectedForAdapter?.get(tableForAdapter.indexOf(item)) ?: false)
                checkAllSelected()
            } else if (item is Product) {
                // The caller's extras (rest of the day and meal number) go on with the product.
                val weightIntent = Intent(this, SelectWeightActivity::class.java).putExtras(intent)
                // Only the product id is added on top of the caller's extras.
                weightIntent.putExtra("calcmycalories.PRODUCT.ID", item.id)
                startActivityForResult(weightIntent, Constants.selectWeightActivityRequestCode)
            } else if (item is ProductGroup) {
                // Passes the caller's extras on, plus the group id, so the group screen can return
                // the same kind of result.
                val groupIntent = Intent(this, ProductsInGroupListActivity::class.java).putExtras(intent)
                groupIntent.putExtra(GROUP_ID, item.id)
                startActivityForResult(groupIntent, Constants.showProductInGroupActivityRequestCode)
            }
        }

        filterText = findViewById(R.id.filter_text)
        filterText.addTextChangedListener(object : TextWatcher {
            // The list is rebuilt on every edit of the filter.
            override fun afterTextChanged(s: Editable) = refreshList()
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
        })

        findViewById<CheckBox>(R.id.check_all_box).setOnClickListener { view ->
            tableForAdapter.forEach { item -> setSelected(item, (view as CheckBox).isChecked) }
            refreshList()
        }

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            // In delete mode the button deletes the checked items and leaves the mode. Otherwise
            // it opens the editor, with the current group if there is one.
            if (isDeleteMode) {
                deleteSelected()
                setDeleteMode(false)
            } else {
                val newProductIntent = Intent(this, EditProductActivity::class.java)
                selectedGroupId?.let { newProductIntent.putExtra(GROUP_ID, it) }
                startActivityForResult(newProductIntent, Constants.createNewProductActivityRequestCode)
            }
        }

        // Each source redraws from all three caches, so it does not matter which one arrives
        // first.
        viewModel.allProducts.observe(this, Observer { products ->
            allProductsList = products ?: listOf()
            refreshList()
        })
        viewModel.allGroups.observe(this, Observer { groups ->
            allGroupsList = groups ?: listOf()
            refreshList()
        })
        viewModel.recentProducts.observe(this, Observer { products ->
            recentProductsList = products ?: listOf()
            refreshList()
        })
        // Recent constraints are set only when the recent list is enabled. The window starts at
        // today's start or recentDays earlier and ends at today's end.
        AppState.instance.let { state ->
            if (state.recentShow) {
                val startDate = if (state.recentForToday) Date().startOfDay() else Date().dayBefore(state.recentDays)
                viewModel.recentConstraints.value = RecentConstraints(startDate, Date().endOfDay(), state.recentProducts)
            }
        }
        // Reapplies the mode kept in the view model, so a recreated screen comes back in delete
        // mode with its checks. It also builds the first list.
        setDeleteMode(isDeleteMode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled child screens leave this list open.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // The result is passed up unchanged and this screen finishes, so the choice travels
            // back through nested lists.
            Constants.selectWeightActivityRequestCode, Constants.showProductInGroupActivityRequestCode -> {
                setResult(Activity.RESULT_OK, data)
                finish()
            }
            // The new product's name goes into the filter, so the product shows in the list.
            Constants.createNewProductActivityRequestCode ->
                filterText.setText(data?.getStringExtra("calcmycalories.PRODUCT.NAME.REPLY"))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.options_delete_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // Up first leaves delete mode and only then leaves the screen.
            android.R.id.home -> {
                if (isDeleteMode) setDeleteMode(false) else onBackPressed()
                true
            }
            R.id.action_delete -> {
                setDeleteMode(!isDeleteMode)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Without a filter: recent products under a header row (not in delete mode), the groups, then
     * the products without a group. With a filter: every product whose name contains it.
     */
    open fun initFilteredListWith(filterString: String) {
        // Rebuilt from scratch each time from the cached lists.
        tableForAdapter.clear()
        if (filterString.isEmpty()) {
            // In delete mode the recent section is left out, so a recent product is not listed a
            // second time.
            if (!isDeleteMode && recentProductsList.isNotEmpty()) {
                tableForAdapter.add(getString(R.string.products_recent))
                tableForAdapter.addAll(recentProductsList)
            }
            tableForAdapter.addAll(allGroupsList)
            // Grouped products show only through their group row, unless a filter is typed.
            tableForAdapter.addAll(allProductsList.filter { it.groupId == null })
        } else {
            // Case-insensitive substring match over all products, grouped or not; groups are not
            // listed. A product with a null name never matches, and "app" matches "Apple".
            tableForAdapter.addAll(allProductsList.filter {
                it.name?.toUpperCase()?.contains(filterString.toUpperCase()) == true
            })
        }
        // Flags are rebuilt from the view model's maps by id, so checks survive filtering and
        // redraws. Any row without a map entry, and the header row, start unchecked.
        selectedForAdapter = if (isDeleteMode) tableForAdapter.map { item ->
            when (item) {
                is Product -> viewModel.selectedProducts?.get(item.id) ?: false
                is ProductGroup -> viewModel.selectedGroups?.get(item.id) ?: false
                else -> false
            }
        }.toMutableList() else null
        checkAllSelected()
    }

    /**
     * Sets the select-all box, the "checked/all" counter and the delete button from the checked
     * product and group rows.
     */
    protected fun checkAllSelected() {
        // Only product and group rows count; the header is excluded.
        val rows = tableForAdapter.indices.filter { tableForAdapter[it] is Product || tableForAdapter[it] is ProductGroup }
        val checked = rows.count { selectedForAdapter?.getOrNull(it) == true }
        // With 2 of 5 rows checked, the counter shows 2/5 and the box is cleared. An empty list
        // gives 0/0 and a checked box. Outside delete mode selectedForAdapter is null, so the
        // count is 0.
        findViewById<CheckBox>(R.id.check_all_box).isChecked = checked == rows.size
        findViewById<TextView>(R.id.selected_count_text_vew).text = "${getString(R.string.deleting_selected)} $checked/${rows.size}"
        if (isDeleteMode) {
            val fab = findViewById<FloatingActionButton>(R.id.fab)
            // The button is disabled and grey while nothing is checked.
            fab.isEnabled = checked > 0
            fab.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this,
                    if (checked > 0) R.color.colorRedTitle else R.color.colorGrayForDisabled))
        }
    }

    /**
     * Keeps a product's or group's check by id in the view model; other rows have none.
     */
    private fun setSelected(item: Any, isSelected: Boolean) {
        when (item) {
            is Product -> viewModel.selectedProducts?.set(item.id, isSelected)
            is ProductGroup -> viewModel.selectedGroups?.set(item.id, isSelected)
        }
    }

    private fun refreshList() {
        initFilteredListWith(filterText.text.toString())
        // The adapter receives this activity's list and flags, not copies made here.
        adapter.setProducts(tableForAdapter, selectedForAdapter)
    }

    private fun setDeleteMode(mode: Boolean) {
        // Entering the mode keeps any existing maps, which is how checks survive recreation.
        // Leaving it drops them, clearing every check.
        viewModel.selectedProducts = if (mode) viewModel.selectedProducts ?: mutableMapOf() else null
        viewModel.selectedGroups = if (mode) viewModel.selectedGroups ?: mutableMapOf() else null
        findViewById<View>(R.id.selectAllView).visibility = if (mode) View.VISIBLE else View.GONE
        val fab = findViewById<FloatingActionButton>(R.id.fab)
        fab.setImageResource(if (mode) android.R.drawable.ic_menu_delete else android.R.drawable.ic_input_add)
        // Re-enables the button and restores its default tint, which delete mode may have changed.
        if (!mode) {
            fab.isEnabled = true
            fab.backgroundTintList = null
        }
        refreshList()
    }

    /**
     * Products are only marked deleted; a group is removed and its products with it.
     */
    private fun deleteSelected() {
        // Works from the full cached lists, not the visible rows, so a checked item that the
        // current filter hides is deleted too.
        allProductsList.filter { viewModel.selectedProducts?.get(it.id) == true }.forEach { viewModel.delete(it) }
        allGroupsList.filter { viewModel.selectedGroups?.get(it.id) == true }.forEach { viewModel.delete(it) }
    }

    companion object {
        /**
         * Intent extra key for a group id, read here and put into the intents for group and
         * new-product screens.
         */
        const val GROUP_ID = "calcmycalories.GROUP.ID"
    }
}
