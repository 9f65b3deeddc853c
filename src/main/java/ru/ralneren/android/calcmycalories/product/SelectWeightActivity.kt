/*
 * Lets the user choose a portion of one product by weight or by calories, with two linked number
 * pickers, and shows how much of a calorie allowance is left. handleIntent reads the ids first,
 * then productId is handed to the view model, whose product LiveData fills the screen through
 * updateProductInfo. The starting weight comes from an intent extra or, failing that, from the
 * last weight stored for the product. The floating button returns the product id, the chosen
 * weight, the eating id and the meal number as an OK result.
 */
package ru.ralneren.android.calcmycalories.product

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.NumberPicker
import android.widget.TextView

import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.caloriesFromWeight
import ru.ralneren.android.calcmycalories.weightFromCalories
import ru.ralneren.android.calcmycalories.data.Product

class SelectWeightActivity : AppCompatActivity() {

    private lateinit var viewModel: SelectWeightViewModel

    private var product: Product? = null

    private var productId = 0L
    private var eatingId = 0L

    /**
     * Stays null unless the intent carries a meal number.
     */
    private var selectedMeal: Int? = null

    private lateinit var caloriesPicker: NumberPicker
    private lateinit var weightPicker: NumberPicker
    private lateinit var restTextView: TextView
    /**
     * The calorie allowance is replaced from the REST.PARAMETER extra only when the intent also
     * has a product id, and is 300 otherwise.
     */
    private var totalRest = 300.0

    /**
     * This is the weight in grams applied to the pickers when the product loads. The value 100
     * also acts as a marker: the lastWeight observer uses a stored weight only while this is still
     * 100.
     */
    private var previousProductWeight = 100.0

    companion object {

        const val selectedWeightInPicker = "selectedProducts.weight.in.picker"
    }


    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.putInt(selectedWeightInPicker, weightPicker.value)
        super.onSaveInstanceState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        super.onRestoreInstanceState(savedInstanceState)
        // A missing bundle or a saved 0 means there is nothing to restore. The weight picker's
        // minimum is 1, so a real saved value is never 0.
        if (savedInstanceState?.getInt(selectedWeightInPicker, 0) ?: 0 != 0) {
            weightPicker.value = savedInstanceState?.getInt(selectedWeightInPicker, 0)!!
            // Kept for the product observer, which sets the pickers again when the product loads.
            previousProductWeight = weightPicker.value.toDouble()
            caloriesPicker.value = Math.rint(caloriesFromWeight(weightPicker.value.toDouble(), product?.calories)).toInt()
            updateRestInfo()
        }
    }


    // lifecycle
    // ====================================================================================================


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_weight)
        setSupportActionBar(findViewById(R.id.toolBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        restTextView = findViewById(R.id.text_rest)
        findViewById<TextView>(R.id.text_cal).text = "${getString(R.string.select_weight_calories)}\n(${getString(R.string.measurement_cal)})"
        findViewById<TextView>(R.id.text_g).text = "${getString(R.string.select_weight_weight)}\n(${getString(R.string.measurement_g)})"
        caloriesPicker = findViewById(R.id.calories_picker)
        caloriesPicker.minValue = 0
        caloriesPicker.maxValue = 100000
        caloriesPicker.wrapSelectorWheel = false
        // Setting a picker's value from code does not call its listener, so the two listeners do
        // not trigger each other. Math.rint rounds halves to even, so 36.5 becomes 36 and 37.5
        // becomes 38.
        caloriesPicker.setOnValueChangedListener { _, _, newValue ->
            weightPicker.value = Math.rint(weightFromCalories(newValue.toDouble(), product?.calories)).toInt()
            updateRestInfo()
        }
        weightPicker = findViewById(R.id.weight_picker)
        // The weight starts at 1 gram, while calories may be 0.
        weightPicker.minValue = 1
        weightPicker.maxValue = 100000
        weightPicker.wrapSelectorWheel = false
        weightPicker.setOnValueChangedListener { _, _, newValue ->
            caloriesPicker.value = Math.rint(caloriesFromWeight(newValue.toDouble(), product?.calories)).toInt()
            updateRestInfo()
        }
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            // Clearing focus makes a picker commit any text typed into its field, so
            // weightPicker.value below includes that typed value.
            hideKeyboard()
            caloriesPicker.clearFocus()
            weightPicker.clearFocus()
            val replyIntent = Intent()
            replyIntent.putExtra("calcmycalories.PRODUCT.REPLY", product?.id)
            replyIntent.putExtra("calcmycalories.PRODUCT.WEIGHT.REPLY", weightPicker.value.toDouble())
            replyIntent.putExtra("calcmycalories.EATING.ID", eatingId)
            replyIntent.putExtra("calcmycalories.MEAL.NUMBER", selectedMeal)
            setResult(Activity.RESULT_OK, replyIntent)
            finish()
        }
        // This runs before the view model is set up, so productId is already known when it is
        // posted below.
        handleIntent(intent)

        viewModel = ViewModelProviders.of(this).get(SelectWeightViewModel::class.java)
        viewModel.product.observe(this, Observer<Product> { product ->
            this.product = product
            updateProductInfo(product)
        })
        // A null or 0 last weight is ignored. For example, if the restored weight is 150, a stored
        // 80 is dropped.
        viewModel.lastWeight.observe(this, Observer { lastWeight ->
            if (lastWeight != null && lastWeight != 0.0) {
                if (previousProductWeight == 100.0) {
                    previousProductWeight = lastWeight
                    // If the product has not arrived yet, this call returns at once, and the
                    // product observer applies the weight later.
                    updateProductInfo(product)
                }
            }
        })
        viewModel.productId.value = productId
        // An explicit weight means an existing entry is being edited, so the stored last weight is
        // not looked up.
        if (intent.hasExtra("calcmycalories.PRODUCT.WEIGHT")) {
            previousProductWeight = intent.getDoubleExtra("calcmycalories.PRODUCT.WEIGHT", 100.0)
            eatingId = intent.getLongExtra("calcmycalories.EATING.ID", 0)
            updateProductInfo(product)
        } else {
            viewModel.getLastWeightForProduct(productId)
        }
        // Before the product loads, the calories picker is still 0, so the full allowance is
        // shown.
        updateRestInfo()
    }


    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.options_edit_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        hideKeyboard()
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.action_edit -> {
                val intent = Intent(this, EditProductActivity::class.java)
                intent.putExtra("calcmycalories.PRODUCT.ID", productId)
                startActivity(intent)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun updateProductInfo(product: Product?) {
        if (product == null) {
            return
        }

        findViewById<TextView>(R.id.text_product).text = "${product.name} - ${Math.rint(product.calories!!).toInt()} ${getString(R.string.measurement_cal)}/100${getString(R.string.measurement_g)}"
        weightPicker.value = Math.rint(previousProductWeight).toInt()
        // The calories picker is set from the unrounded weight, not from the rounded picker value.
        caloriesPicker.value = Math.rint(caloriesFromWeight(previousProductWeight, product.calories)).toInt()
        updateRestInfo()
    }

    /**
     * Only the ids are re-read and the product reloaded. previousProductWeight carries over to the
     * new product.
     */
    override fun onNewIntent(intent: Intent) {
        handleIntent(intent)
        viewModel.productId.value = productId
    }

    /**
     * Extras that are missing leave the current values unchanged.
     */
    private fun handleIntent(intent: Intent) {
        if (intent.hasExtra("calcmycalories.PRODUCT.ID")) {
            productId = intent.getLongExtra("calcmycalories.PRODUCT.ID", 0)
            totalRest = intent.getIntExtra("calcmycalories.REST.PARAMETER", 300).toDouble()
        }
        if (intent.hasExtra("calcmycalories.MEAL.NUMBER")) {
            selectedMeal = intent.getIntExtra("calcmycalories.MEAL.NUMBER", 0)
        }
    }

    private fun updateRestInfo() {
        // For example, an allowance of 300 with 420 chosen gives -120, which is shown as 120 over
        // the limit in red.
        val rest = Math.rint(totalRest - caloriesPicker.value).toInt()
        val restText: String

        if (rest >= 0) {
            restText = "${getString(R.string.select_weight_rest)}: $rest ${getString(R.string.measurement_cal)}"
            restTextView.setTextColor(Color.BLACK)
        } else {
            restText = "${getString(R.string.select_weight_more)}: ${-rest} ${getString(R.string.measurement_cal)}"
            restTextView.setTextColor(ContextCompat.getColor(this, R.color.colorRedTitle))
        }

        restTextView.text = restText
    }

    private fun hideKeyboard(view: View? = null) {
        // With no view given and nothing focused, a fresh View is used.
        val viewLocal = view ?: currentFocus ?: View(this)
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(viewLocal.windowToken, 0)
    }
}
