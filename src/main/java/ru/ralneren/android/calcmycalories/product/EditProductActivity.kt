/*
 * Runs the screen for creating or editing one product: its name, whole-number calories, notes and
 * group. Intent extras give the product id and a starting group. The view model supplies the
 * product and the group list through LiveData, and the observers copy them into the views. The
 * spinner's backing list always starts with a "no group" placeholder and ends with a "new group"
 * row. Picking that last row opens a text dialog that inserts a group. The floating button checks
 * the name, then inserts or updates through the view model and closes the screen.
 */
package ru.ralneren.android.calcmycalories.product

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TextInputEditText
import android.support.v4.app.ShareCompat
import android.support.v7.app.AppCompatActivity
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView

import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.common.EditTextFragment
import ru.ralneren.android.calcmycalories.data.Product
import ru.ralneren.android.calcmycalories.data.ProductGroup

class EditProductActivity : AppCompatActivity() {
    /**
     * Bundle keys plus three negative ids that stored groups are expected not to use: the
     * placeholder row, the "new group" row, and a marker meaning a group insert is pending.
     */
    companion object {
        const val selectedCaloriesInPicker = "edit.product.calories"
        const val selectedName = "edit.product.name"
        const val selectedNotes = "edit.product.notes"
        const val selectedGroup = "edit.product.group"
        const val NO_GROUP_ID = -1L
        const val NEW_GROUP_ID = -2L
        const val NEW_GROUP_FLAG = -3L
    }

    /**
     * The adapter holds this same list object, so it is only ever changed in place and then
     * announced with notifyDataSetChanged.
     */
    private lateinit var productGroups: MutableList<ProductGroup>
    private lateinit var groupNoGroup: ProductGroup
    private lateinit var groupNewGroup: ProductGroup
    /**
     * Last group the user settled on. It restores the spinner after the dialog is cancelled,
     * decides whether sharing names a group, and is saved across recreation.
     */
    var oldGroupId = NO_GROUP_ID
    private lateinit var adapter: ArrayAdapter<ProductGroup>

    private var productId: Long = 0 //0 for a new product
    /**
     * Null until loaded. For a brand-new product it is a blank template built at the end of
     * onCreate.
     */
    private var product: Product? = null

    private lateinit var viewModel: EditProductViewModel

    private lateinit var caloriesPicker: NumberPicker

    /**
     * Stores what is currently on screen rather than the product's stored values, so unsaved edits
     * survive recreation.
     */
    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putInt(selectedCaloriesInPicker, caloriesPicker.value)
        outState?.putString(selectedName, findViewById<TextInputEditText>(R.id.product_name).text.toString())
        outState?.putString(selectedNotes, findViewById<TextInputEditText>(R.id.product_notes).text.toString())
        outState?.putLong(selectedGroup, oldGroupId)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        savedInstanceState?.let {
            // A missing value leaves the picker unchanged; a saved 0 is restored like any other.
            caloriesPicker.value = it.getInt(selectedCaloriesInPicker, caloriesPicker.value)
            val savedName = it.getString(selectedName)
            savedName?.let { findViewById<TextInputEditText>(R.id.product_name).setText(it) }
            val savedNotes = it.getString(selectedNotes)
            savedNotes?.let { findViewById<TextInputEditText>(R.id.product_notes).setText(it) }
            // A missing key means no group. If the groups have not loaded yet, setGroupSelected
            // finds no match and leaves the spinner alone.
            oldGroupId = it.getLong(selectedGroup, NO_GROUP_ID)
            setGroupSelected(oldGroupId)

        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_product)
        setSupportActionBar(findViewById(R.id.toolBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Sentinel groups with reserved ids, so the rest of the code can tell them apart from
        // stored groups.
        groupNoGroup = ProductGroup(NO_GROUP_ID, null, name = "<" + getString(R.string.edit_no_group) + ">")
        groupNewGroup = ProductGroup(NEW_GROUP_ID, null, name = getString(R.string.edit_new_group))

        // Order matters: onItemSelected treats the last position as the "new group" row.
        productGroups = mutableListOf<ProductGroup>(groupNoGroup, groupNewGroup)

        adapter = ArrayAdapter<ProductGroup>(this, R.layout.item_spinner, productGroups)
        adapter.setDropDownViewResource(R.layout.item_spinner_dropdown)
        val spinnerControl = findViewById<Spinner>(R.id.group_spinner)
        spinnerControl.adapter = adapter
        spinnerControl.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // With three stored groups the list has five rows, so only position 4 opens the
                // name dialog.
                if (position == productGroups.size - 1) {
                    val fr = EditTextFragment.newInstance(hint = getString(R.string.product_new_group_name), text = "", isMultiline = false)
                    fr.onOk = {
                        val s = fr.editText.text.toString()
                        if (s.length != 0) {
                            val gr = ProductGroup(name = s)
                            oldGroupId = NEW_GROUP_FLAG //while saving new group we don't must react on spinner changes
                            viewModel.insert(gr)
                        } else {
                            // An empty name is ignored and the spinner moves back to the previous
                            // group.
                            setGroupSelected(oldGroupId)
                        }
                        findViewById<FloatingActionButton>(R.id.fab).show()
                    }
                    fr.onCancel = {
                        setGroupSelected(oldGroupId)
                        findViewById<FloatingActionButton>(R.id.fab).show()
                    }
                    fr.show(supportFragmentManager, "editNewGroupName")
                    // The button stays hidden while the dialog is up, and both callbacks show it
                    // again.
                    findViewById<FloatingActionButton>(R.id.fab).hide()
                } else {
                    // Position 0 gives NO_GROUP_ID, so choosing the placeholder also counts as a
                    // choice.
                    oldGroupId = productGroups[position].id
                }
            }

        }

        findViewById<TextInputEditText>(R.id.product_name).setOnEditorActionListener(editListner)
        findViewById<TextInputEditText>(R.id.product_notes).setOnEditorActionListener(editListner)

        caloriesPicker = findViewById<NumberPicker>(R.id.calories_picker)
        caloriesPicker.minValue = 0
        // Whole calories from 0 to 100000; turning off wrap stops the wheel from jumping between
        // the ends.
        caloriesPicker.maxValue = 100000
        caloriesPicker.wrapSelectorWheel = false

        findViewById<TextView>(R.id.text_cal).text = getString(R.string.select_weight_calories) + "\n("+ getString(R.string.measurement_cal) + ")"

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener({
                // Clearing focus makes the picker take a value typed into its text field before
                // value is read.
                caloriesPicker.clearFocus()
                hideKeyboard()

                findViewById<TextInputEditText>(R.id.product_name).error = null

                val name = findViewById<TextInputEditText>(R.id.product_name).text.toString()
                val calories = caloriesPicker.value.toDouble()
                val spinnerGroup = productGroups.get(findViewById<Spinner>(R.id.group_spinner).selectedItemPosition)
                // The placeholder maps to a null group, so the product is saved without one.
                val productGroup = if (spinnerGroup.id == NO_GROUP_ID) {
                    null
                } else {
                    spinnerGroup
                }
                val groupId = productGroup?.id
                val notes = findViewById<TextInputEditText>(R.id.product_notes).text.toString()
                // Empty notes become null, so the comparison below treats "no notes" the same on
                // both sides.
                val notesOrNull = if (notes.length == 0) {
                    null
                } else {
                    notes
                }
                // A missing name keeps the screen open with an error on the field; nothing is
                // saved.
                if (name.length == 0) {
                    findViewById<TextInputEditText>(R.id.product_name).error = getString(R.string.edit_product_error)
                    findViewById<TextInputEditText>(R.id.product_name).requestFocus()
                } else {
                    // A new product is inserted, and the caller gets its name back under a reply
                    // key. Only this branch sets a result.
                    if (productId == 0L) {
                        val newProduct = Product(name, calories, productGroup, notesOrNull)
                        viewModel.insert(newProduct)
                        val replyIntent = Intent()
                        replyIntent.putExtra("calcmycalories.PRODUCT.NAME.REPLY", name)
                        setResult(Activity.RESULT_OK, replyIntent)
                    } else if ((product!!.name != name)
                            || (product!!.calories != calories)
                            || (product!!.groupId != groupId)
                            || (product!!.notes != notesOrNull)) {
                        // An existing product is written only when at least one field differs;
                        // otherwise the screen just closes. The code expects product to be loaded
                        // by the time the button is pressed.
                        product!!.name = name
                        product!!.calories = calories
                        product!!.groupId = groupId
                        product!!.notes = notesOrNull
                        viewModel.update(product!!)
                    }
                    finish()
                }
        })

        // This runs before any groups load, so here setGroupSelected can only match the
        // placeholder. oldGroupId still keeps the id from the intent.
        handleIntent(intent)

        viewModel = ViewModelProviders.of(this).get(EditProductViewModel::class.java)
        viewModel.product.observe(this, object : Observer<Product> {
            override fun onChanged(t: Product?) {
                product = t
                updateProductInfo()
            }

        })
        viewModel.productGroups.observe(this, object : Observer<List<ProductGroup>> {
            override fun onChanged(t: List<ProductGroup>?) {
                // A snapshot of the old list, used below to spot the single group that has just
                // arrived.
                val oldGroups = productGroups.toMutableList()
                productGroups.clear()
                productGroups.add(groupNoGroup)
                t?.let { productGroups.addAll(it) }
                productGroups.add(groupNewGroup)
                // Exactly one extra row while an insert is pending means the new group is the
                // first id missing from the snapshot. For example, old [none, A(1), new] and new
                // [none, A(1), B(7), new] give B, which gets selected. The placeholders appear in
                // both lists, so they never match.
                if ((productGroups.size == 1 + oldGroups.size) && (oldGroupId == NEW_GROUP_FLAG)) {
                    // Reset first, so that if no new id turns up the selection falls back to no
                    // group.
                    oldGroupId = NO_GROUP_ID
                    var newGroup: ProductGroup? = null
                    for (group in productGroups) {
                        var newGroupFlag = true
                        for (oldGroup in oldGroups) {
                            if (oldGroup.id == group.id) {
                                newGroupFlag = false
                                break
                            }
                        }
                        if (newGroupFlag){
                            newGroup = group
                            break
                        }
                    }
                    // The spinner is told of the new list, or it keeps showing the "new group" row.
                    adapter.notifyDataSetChanged()
                    newGroup?.let { setGroupSelected(it.id) }

                } else {
                    // Otherwise the product is shown again, which can now select its group once
                    // that group is in the list.
                    updateProductInfo()
                }
            }
        })
        if (savedInstanceState == null) {
            if (productId == 0L) {
                // Fresh start with a new product: a template with id 0, an empty name, 100.0
                // calories, the intent's group (null for the placeholder) and null notes. It is
                // shown once the groups observer calls updateProductInfo.
                product = Product(0L, "",
                        100.0, if (oldGroupId == NO_GROUP_ID) {
                    null
                } else {
                    oldGroupId
                }, null, false)
                setTitle(getString(R.string.edit_product_new_title))
            } else {
                // Hands the id to the view model, whose product LiveData the observer above
                // follows.
                viewModel.productId.value = productId
            }
        } else {
            if (productId == 0L) {
                // After recreation the fields come from the saved state, so only the title is set
                // again.
                setTitle(getString(R.string.edit_product_new_title))
            } else if (viewModel.productId.value == null) {
                // A view model made anew, as after the process was ended, loads the product again.
                viewModel.productId.value = productId
            }
        }
    }

    private val editListner = object : TextView.OnEditorActionListener{
        override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
            // Done, or an unspecified action, closes the keyboard. Returning true marks the action
            // as handled; other actions keep their default handling.
            if ((actionId == EditorInfo.IME_ACTION_UNSPECIFIED) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                hideKeyboard(v)
                return true
            }
            return false
        }
    }
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.options_share_menu,menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        hideKeyboard()

        when (item?.itemId) {
            android.R.id.home -> {
                this.onBackPressed()
                return true
            }
            R.id.action_share -> {

                val productName = findViewById<TextInputEditText>(R.id.product_name).text.toString()
                // The group name is read from the spinner row, and is left out when no group is
                // chosen.
                val groupName = if (oldGroupId == NO_GROUP_ID) {
                    null
                } else {
                    productGroups[findViewById<Spinner>(R.id.group_spinner).selectedItemPosition].name
                }
                val caloriesText = caloriesPicker.value.toString() + " " + getString(R.string.measurement_cal)
                val productNotes = findViewById<TextInputEditText>(R.id.product_notes).text.toString()
                // For example, name Apple, group Fruit and picker 52 give the share header line,
                // then "Apple / Fruit : 52 " followed by the calorie unit string, then the notes
                // line.
                var messageText = getString(R.string.edit_product_share) + "\n"
                messageText += "$productName "
                if (groupName != null) {
                    messageText += "/ $groupName "
                }
                messageText += ": $caloriesText\n"
                messageText += "$productNotes\n"

                val shareIntent = ShareCompat.IntentBuilder.from(this).setType("text/plain")
                        .setText(messageText)
                        .intent
                // The share intent is started only if some app can handle it.
                if (shareIntent.resolveActivity(packageManager) != null) {
                    startActivity(shareIntent)
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * An intent that arrives at the running activity can switch which product is shown. A product
     * id, if present, is given to the view model again.
     */
    override fun onNewIntent(intent: Intent) {
        handleIntent(intent)
        if (productId != 0L) viewModel.productId.value = productId
    }

    private fun handleIntent(intent: Intent) {
        if (intent.hasExtra("calcmycalories.PRODUCT.ID")) { //for existing product id to edit will transmitted
            // Without this extra, productId keeps its earlier value. The default of 0 only applies
            // if the extra exists but is not a long.
            productId = intent.getLongExtra("calcmycalories.PRODUCT.ID", 0L)
        }
        if (intent.hasExtra("calcmycalories.GROUP.ID")) {
            oldGroupId = intent.getLongExtra("calcmycalories.GROUP.ID", 0L)
            setGroupSelected(oldGroupId)
        }
    }

    private fun hideKeyboard(v: View? = null){
        // Falls back to the given view, then the focused view, then a fresh unattached view when
        // nothing has focus.
        val targetView: View = v ?: this.currentFocus ?: View(this)
        val imm: InputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(targetView.windowToken, 0)
        // Moving focus to a layout takes the cursor out of every text field.
        findViewById<LinearLayout>(R.id.focusable_view).requestFocus()
    }

    private fun updateProductInfo(){
        // The spinner gets the current list before setGroupSelected looks up a row.
        adapter.notifyDataSetChanged()
        product?.let {
            // Math.rint rounds to the nearest whole number with halves going to the even one: 52.5
            // gives 52, 53.6 gives 54. Null calories show as 0.
            caloriesPicker.value = Math.rint(it.calories?:0.0).toInt()
            findViewById<TextInputEditText>(R.id.product_name).setText(it.name)
            findViewById<TextInputEditText>(R.id.product_notes).setText(it.notes)
            // A product with no group leaves the spinner where it is.
            it.groupId?.let { setGroupSelected(it) }
        }
    }

    fun setGroupSelected(idGr: Long) { //set spinner to product group
        // Linear search by id; an unknown id changes neither the spinner nor oldGroupId.
        for (i in 0..productGroups.size - 1) {
            if (idGr == productGroups[i].id) {
                findViewById<Spinner>(R.id.group_spinner).setSelection(i)
                oldGroupId = idGr //else with onItemSelectedListener
                break
            }
        }
    }

}
