/*
 * Shows one day's eaten foods grouped into meals, with a header of total calories, the calories
 * left and an editable daily maximum. EatingViewModel supplies the day's eatings, the maximum and
 * the selected date as LiveData, and each change updates the fields here. Each eatings change
 * rebuilds the mixed row list the adapter shows. Adding a product or changing a weight goes
 * through ProductsListActivity or SelectWeightActivity, and the result is written back through the
 * ViewModel. A meal that has a number and a name but no eatings yet lives only in lastMeal, so it
 * is kept in the saved instance state.
 */
package ru.ralneren.android.calcmycalories.eating

import android.app.Activity
import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.EdgeEffect
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import java.text.DateFormat
import java.util.Calendar
import java.util.Date

import ru.ralneren.android.calcmycalories.Constants
import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.caloriesFromWeight
import ru.ralneren.android.calcmycalories.isSameDay
import ru.ralneren.android.calcmycalories.rounded
import ru.ralneren.android.calcmycalories.setTimeFromDate
import ru.ralneren.android.calcmycalories.startOfDay
import ru.ralneren.android.calcmycalories.common.AppState
import ru.ralneren.android.calcmycalories.common.DatePickerFragment
import ru.ralneren.android.calcmycalories.common.EditTextFragment
import ru.ralneren.android.calcmycalories.data.Eating
import ru.ralneren.android.calcmycalories.data.Food
import ru.ralneren.android.calcmycalories.data.Meal
import ru.ralneren.android.calcmycalories.product.ProductsListActivity
import ru.ralneren.android.calcmycalories.product.SelectWeightActivity

/**
 * Implements the date picker listener, so a date chosen in the dialog comes back through
 * returnDate.
 */
class EatingFragment : Fragment(), DatePickerFragment.OnFragmentInteractionListener {

    companion object {
        @JvmField
        val TAG = "👉 ${EatingFragment::class.java.simpleName}"
        /**
         * Intent extra keys shared with the product, weight and delete screens, which must read
         * the same keys.
         */
        const val PRODUCT_REPLY = "calcmycalories.PRODUCT.REPLY"
        const val PRODUCT_WEIGHT = "calcmycalories.PRODUCT.WEIGHT"
        const val PRODUCT_WEIGHT_REPLY = "calcmycalories.PRODUCT.WEIGHT.REPLY"
        const val ACTUAL_DATE = "calcmycalories.ACTUAL.DATE"
        const val MEAL_NUMBER = "calcmycalories.MEAL.NUMBER"
        const val EATING_ID = "calcmycalories.EATING.ID"
        const val REST_PARAMETER = "calcmycalories.REST.PARAMETER"
        const val SCROLL_POSITION = "calcmycalories.SCROLL.POSITION"

        fun newInstance() = EatingFragment()

        // bundle
        const val eatingLastMeal = "eating.last.meeal"
        const val eatingLastMealName = "eating.last.meeal.name"
    }

    private var actualDate = Date()
    private lateinit var newMealButton: ImageButton
    private lateinit var maxEditText: EditText
    private lateinit var totalTextView: TextView
    private lateinit var restTextView: TextView
    private lateinit var signTextView: TextView
    private lateinit var calLeftTextView: TextView
    private lateinit var calRightTextView: TextView
    private lateinit var focusableLayout: LinearLayout
    /**
     * Mixed rows for the adapter: Int placeholders, Meal headers and Eating rows. The adapter gets
     * this same list instance, so the list is cleared and refilled in place and then
     * notifyDataSetChanged is called.
     */
    private val tableForAdapter = mutableListOf<Any>()
    lateinit var viewModel: EatingViewModel
    /**
     * Latest eatings for the shown day from the ViewModel; null until the first emission.
     */
    private var dayEating: List<Eating>? = null
    /**
     * Null until the ViewModel emits a maximum; calcRest and refreshHeader then fall back to the
     * AppState value.
     */
    private var maxCalories: Double? = null
    // последний прием пищи, для добавления продуктов
    internal var lastMeal = Meal()
    /**
     * Eatings per meal number, rebuilt by initMealList from dayEating.
     */
    internal var mealsMap = mutableMapOf<Int, MutableList<Eating>>()
    /**
     * Meals in the order their numbers first appear in dayEating.
     */
    private var meals: MutableList<Meal> = mutableListOf()
    // в следующий раз прокрутить к концу, при соявлении новых блюд
    private var needScrollToBottom = false

    /**
     * Only lastMeal is saved, because stored meals come back from the ViewModel while a new empty
     * meal would otherwise be lost.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(eatingLastMeal, this.lastMeal.number)
        outState.putString(eatingLastMealName, this.lastMeal.name)
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        this.setWindowTitle()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A new eating comes back from ProductsListActivity and adds a product. A weight change
        // comes back from SelectWeightActivity and changes the weight of an existing eating.
        if (requestCode == Constants.newEatingActivityRequestCode && resultCode == Activity.RESULT_OK) {
            data?.let {
                val productId = it.getLongExtra(PRODUCT_REPLY, 0L)
                val weigth = it.getDoubleExtra(PRODUCT_WEIGHT_REPLY, 0.0)
                val mealNumber = it.getIntExtra(MEAL_NUMBER, 0)
                // A product id of 0 is the getLongExtra default, so nothing was picked and nothing
                // is inserted.
                if (productId != 0L) {
                    // дата приема пищи
                    val mealDate = this.findNewDate()
                    // A meal number of 0 or an unknown number falls back to lastMeal.
                    var actualMeal =
                        if (mealNumber != 0) meals.find { meal -> meal.number == mealNumber } ?: this.lastMeal
                        else this.lastMeal

                    // This compares before addNewMeal runs, so adding to the current last meal
                    // makes the next eatings emission scroll to the end.
                    if (mealNumber == lastMeal.number) needScrollToBottom = true
                    // Number 0 means no meal exists yet for the day; addNewMeal then creates meal
                    // 1 with a time-based name.
                    if (actualMeal.number == 0) {
                        this.addNewMeal()
                        actualMeal = lastMeal
                    }
                    val eating = Food(id = 0,
                        mealNumber = actualMeal.number,
                        mealName = actualMeal.name,
                        weight = weigth,
                        productId = productId,
                        date = mealDate
                    )
                    viewModel.insert(eating)
                    // Seeds the ViewModel with the stored maximum, so the day keeps its own.
                    if (maxCalories == null) {
                        viewModel.setMaxCalories(AppState.instance.maxCalories)
                    }
                }
            }
        } else if (requestCode == Constants.changeWeightActivityRequestCode && resultCode == Activity.RESULT_OK && data != null) {
                val productId = data.getLongExtra(PRODUCT_REPLY, 0L)
                val weigth = data.getDoubleExtra(PRODUCT_WEIGHT_REPLY, 0.0)
                val eatingId = data.getLongExtra(EATING_ID, 0L)
                if (productId != 0L && eatingId != 0L) {
                    // The cached Eating is changed and saved as a Food copy; the header and list
                    // then refresh when the ViewModel emits again.
                    dayEating?.let { it.find { eating -> eating.id == eatingId }?.apply {
                        this.weight = weigth
                        viewModel.update(Food(this))
                    }}
                }
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fr_eating, container, false)
        this.setHasOptionsMenu(true)
        val fab = root.findViewById<FloatingActionButton>(R.id.eating_add_button).apply {
            setOnClickListener {
                hideKeyboard()
                // The product list gets the calories left for the day, computed from the current
                // total.
                val rest = calcRest(calcTotal())
                Intent(activity, ProductsListActivity::class.java).apply {
                    this.putExtra(REST_PARAMETER, rest)
                    this.putExtra(MEAL_NUMBER, lastMeal.number)
                    // Qualified: inside the button's apply, View.startActivityForResult would take the result.
                    this@EatingFragment.startActivityForResult(this, Constants.newEatingActivityRequestCode)
                }
            }
        }

        val recyclerView = root.findViewById<RecyclerView>(R.id.recyclerView)
        val adapter = EatingListAdapter(activity!!).also { adapter ->
            recyclerView.adapter = adapter
            recyclerView.layoutManager = LinearLayoutManager(activity)
            adapter.setEatings(this.tableForAdapter)
            // Rows are told apart by type: Eating opens the weight editor, Meal opens a rename
            // dialog, and an Int asks to add a product to that meal number.
            adapter.onItemClick = { obj ->
                if (obj is Eating) {
                    hideKeyboard()
                    val intent = Intent(activity, SelectWeightActivity::class.java)
                    intent.putExtra("calcmycalories.PRODUCT.ID", obj.productId)
                    intent.putExtra(EATING_ID, obj.id)
                    intent.putExtra(PRODUCT_WEIGHT, obj.weight)
                    // The rest leaves out this eating's own calories, so the weight screen sees
                    // what is free for it. Example: max 2000, total 1500 and this item 300 give
                    // 2000 - 1200 = 800.
                    val rest = calcRest(calcTotal() - (caloriesFromWeight(obj.weight, obj.calories).rounded()))
                    intent.putExtra(REST_PARAMETER, rest)
                    startActivityForResult(intent, Constants.changeWeightActivityRequestCode)
                } else if (obj is Meal) {
                    val mealName = obj.name
                    val editMealDialogFragment = EditTextFragment.newInstance(null, getString(R.string.meal_name), mealName, false)
                    // Stored meals are renamed by updating every eating, and the list then
                    // refreshes through the dayEating observer. A meal without eatings exists only
                    // in lastMeal, so it is renamed there and the rows are rebuilt here.
                    editMealDialogFragment.onOk = {
                        val newMealName = editMealDialogFragment.editText.text.toString()
                        val mealEatings = mealsMap[obj.number]
                        if (mealEatings != null && mealEatings.isNotEmpty()) {
                            // обновляем все блюда
                            val eatingsToUpdate = mutableListOf<Food>()
                            mealEatings.forEach { eating ->
                                eating.mealName = newMealName
                                eatingsToUpdate.add(Food(eating))
                            }
                            viewModel.update(eatingsToUpdate.toList())
                        } else {
                            // для новых пустых блюд
                            lastMeal.name = newMealName
                            initMealList()
                            adapter.notifyDataSetChanged()
                        }
                        hideKeyboard(editMealDialogFragment.editText)
                        fab.show()
                    }
                    editMealDialogFragment.onCancel = {
                        hideKeyboard(editMealDialogFragment.editText)
                        fab.show()
                    }
                    editMealDialogFragment.show(fragmentManager, "editMealName")
                    // The button stays hidden while the dialog is open; both onOk and onCancel
                    // show it again.
                    fab.hide()
                } else {
                    hideKeyboard()
                    val mealNumberToAdd = obj as Int
                    // 0 is the placeholder row for a day with no meals, so clicking it does
                    // nothing.
                    if (mealNumberToAdd != 0) {
                        val rest = calcRest(calcTotal())
                        Intent(activity, ProductsListActivity::class.java).apply {
                            this.putExtra(REST_PARAMETER, rest)
                            this.putExtra(MEAL_NUMBER, mealNumberToAdd)
                            startActivityForResult(this, Constants.newEatingActivityRequestCode)
                        }
                    }
                }
            }
        }

        focusableLayout = root.findViewById(R.id.eating_title_focus)
        totalTextView = root.findViewById(R.id.eating_title_total)
        restTextView = root.findViewById(R.id.eating_title_rest)
        signTextView = root.findViewById(R.id.eating_title_sign)
        calLeftTextView = root.findViewById(R.id.eating_title_cal_start)
        calRightTextView = root.findViewById(R.id.eating_title_cal_end)
        newMealButton = root.findViewById(R.id.newMealButton)
        newMealButton.apply {
            setOnClickListener {
                hideKeyboard()
                addNewMeal()
                initMealList()
                adapter.notifyDataSetChanged()
                // The last row is the header of the new empty meal, which initMealList appends
                // after all stored rows.
                recyclerView.scrollToPosition(tableForAdapter.size - 1)
            }
        }
        maxEditText = root.findViewById(R.id.eating_title_max)
        maxEditText.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                hideKeyboard(v)
                val value = v.text.toString().toDoubleOrNull()
                if (value != null) {
                    // сохранение максимума
                    AppState.instance.maxCalories = value
                    viewModel.setMaxCalories(value)
                }
                true
            } else {
                false
            }
        }
        calLeftTextView.text = getString(R.string.measurement_cal)
        calRightTextView.text = getString(R.string.measurement_cal)

        // Overscroll glow is drawn in gray.
        recyclerView.setEdgeEffectFactory(object : RecyclerView.EdgeEffectFactory() {
            override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
                return EdgeEffect(view.context).apply { color = Color.GRAY }
            }
        })

        setWindowTitle()
        return root
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // lastMeal is restored before the observers are attached, so the first initMealList
        // already sees a pending empty meal.
        savedInstanceState?.let {
            lastMeal.number = it.getInt(eatingLastMeal, 0)
            lastMeal.name = it.getString(eatingLastMealName) ?: ""
        }

        Log.d(TAG, "Create ViewModel")
        viewModel = ViewModelProviders.of(this).get(EatingViewModel::class.java).also {vm ->
            vm.dayEating.observe(this, Observer {
                dayEating = it
                refreshHeader()
                initMealList()
                (view?.findViewById<RecyclerView>(R.id.recyclerView)?.adapter as EatingListAdapter).apply {
                    this.notifyDataSetChanged()
                    if (needScrollToBottom) {
                        view?.findViewById<RecyclerView>(R.id.recyclerView)?.scrollToPosition(tableForAdapter.size - 1)
                        needScrollToBottom = false
                    }
                }
            })
            vm.maxCalories.observe(this, Observer {
                this.maxCalories = it
                refreshHeader()
            })
            vm.actualDate.observe(this, Observer {
                if (it != null) {
                    actualDate = it
                    setWindowTitle()
                }
            })
        }
        // The date is set to now only when the ViewModel has none. A ViewModel that outlives a
        // configuration change keeps the chosen day.
        if (viewModel.actualDate.value == null) viewModel.actualDate.value = Date()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        inflater?.inflate(R.menu.fr_eating_menu, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        hideKeyboard()
        return when (item?.itemId) {
            R.id.action_calendar -> {
                showDatePickerDialog()
                true
            }
            // Only a non-empty day opens DeleteEatingActivity. The first visible row is passed so
            // that screen can start at the same place, and the ViewModel's selection is cleared
            // before it opens.
            R.id.action_delete -> {
                dayEating?.let {
                    if (it.isNotEmpty()) {
                        val intent = Intent(activity, DeleteEatingActivity::class.java)
                        intent.putExtra(ACTUAL_DATE, actualDate.time)
                        val recyclerView = view!!.findViewById<RecyclerView>(R.id.recyclerView)
                        val scrollPostition =
                            (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                        intent.putExtra(SCROLL_POSITION, scrollPostition)
                        viewModel.clearSelected()
                        startActivity(intent)
                    }
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    fun hideKeyboard(view: View? = null) {
        // With no view given, the focused view is used, or a fresh View when nothing has focus.
        // Focus then moves to focusableLayout, so the maximum field stops being edited.
        val targetView = view ?: (activity!!.currentFocus ?: View(activity!!))
        (activity!!.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager).apply {
            this.hideSoftInputFromWindow(targetView.windowToken, 0)
            focusableLayout.requestFocus()
        }
    }

    /**
     * The toolbar title is gray for today and red for any other day, which marks a past or future
     * date.
     */
    fun setWindowTitle() {
        var title = DateFormat.getDateInstance(DateFormat.LONG).format(actualDate)
        activity?.title = title
        val toolbar = activity?.findViewById<Toolbar>(R.id.toolBar)
        if (DateUtils.isToday(actualDate.time)) toolbar?.setTitleTextColor(ContextCompat.getColor(activity!!, R.color.colorGrayTitle))
        else toolbar?.setTitleTextColor(ContextCompat.getColor(activity!!, R.color.colorRedTitle))
    }

    /**
     * The maximum falls back to AppState until the ViewModel emits one. A negative rest is shown
     * as its absolute value in red with the sign visible, for example max 2000 and total 2300 show
     * 300.
     */
    private fun refreshHeader() {
        val total = calcTotal()
        val rest = calcRest(total)
        if (dayEating != null && dayEating!!.isNotEmpty()) {
            if (rest < 0) {
                this.restTextView.text = (-rest).toString()
                this.restTextView.setTextColor(ContextCompat.getColor(activity!!, R.color.colorRedTitle))
                this.signTextView.visibility = View.VISIBLE
                view!!.findViewById<TextView>(R.id.eating_title_rest_text).text = getString(R.string.select_weight_more)
            } else {
                this.restTextView.text = rest.toString()
                this.restTextView.setTextColor(ContextCompat.getColor(activity!!, R.color.colorBrownTitle))
                this.signTextView.visibility = View.INVISIBLE
                view!!.findViewById<TextView>(R.id.eating_title_rest_text).text = getString(R.string.select_weight_rest)
            }
            this.totalTextView.text = total.toString()
        } else {
            this.restTextView.text = "-"
            this.restTextView.setTextColor(ContextCompat.getColor(activity!!, R.color.colorBrownTitle))
            this.signTextView.visibility = View.INVISIBLE
            this.totalTextView.text = "-"
        }
        var result = maxCalories ?: AppState.instance.maxCalories
        // Math.rint rounds half to even, so 1999.5 becomes 2000 and 2000.5 also becomes 2000.
        this.maxEditText.setText(Math.rint(result).toInt().toString())
    }

    /**
     * A header is added when a meal number first appears and each eating is appended right after
     * the rows before it. Rows sit under their own header only when dayEating is ordered by meal.
     */
    internal fun initMealList() {
        tableForAdapter.clear()
        mealsMap.clear()
        meals.clear()
        if ((dayEating == null || dayEating!!.isEmpty()) && lastMeal.number == 0) {
            // Placeholder row 0 stands for a day with no eatings and no pending meal.
            tableForAdapter.add(0)
        }
        dayEating?.forEach {
            // An eating with a null meal number is grouped under meal 0.
            val mealNumber = it.mealNumber ?: 0
            val mealName = it.mealName ?: ""

            if (!mealsMap.containsKey(mealNumber)) {
                val meal = Meal(mealNumber, mealName)
                tableForAdapter.add(meal)
                mealsMap[mealNumber] = mutableListOf()
                meals.add(meal)
            }

            mealsMap[mealNumber]?.add(it)
            tableForAdapter.add(it)
        }

        // When lastMeal has a higher number than any stored meal, it is a pending empty meal and
        // is shown as a last header. Otherwise lastMeal becomes the last stored meal, so new
        // products go there.
        val lastMealNumber = if (meals.isNotEmpty()) meals.last().number else 0
        when {
            lastMeal.number > lastMealNumber -> tableForAdapter.add(lastMeal)
            meals.isNotEmpty() -> lastMeal = meals.last()
            else -> { }
        }
    }

    /**
     * For today the current moment is used. For another day the time is the last eating of
     * lastMeal plus 10 ms, which keeps the new item after it. Failing that, actualDate itself is
     * returned after setTimeFromDate with the current moment.
     */
    private fun findNewDate(): Date {
        if (actualDate.isSameDay(Date())) return Date()
        else {
            when {
                mealsMap.containsKey(lastMeal.number) -> {
                    mealsMap[lastMeal.number]!!.let {
                        if (it.isNotEmpty()) {
                            it.last().date?.let { return Date(it.time + 10) }  // добавим 10мс к последнему
                        }
                    }
                    actualDate.setTimeFromDate(Date())
                    return actualDate
                }
                else -> {
                    actualDate.setTimeFromDate(Date())
                    return actualDate
                }
            }
        }
    }

    /**
     * Each eating is rounded before summing, so the total matches the per-row values. A null day
     * gives 0.
     */
    internal fun calcTotal(): Int {
        var total = 0
        if (dayEating != null) {
            dayEating!!.forEach { eating -> total += caloriesFromWeight(eating.weight, eating.calories).rounded() }
        }
        return total
    }

    internal fun calcRest(total: Int): Int {
        // With no maximum for the day the saved one is used, as the header shows it. toInt
        // truncates, so 1999.9 becomes 1999.
        val maxCal = (maxCalories ?: AppState.instance.maxCalories).toInt()
        // A negative result means the maximum is exceeded; refreshHeader shows it in red.
        return maxCal - total
    }

    /**
     * When a pending empty meal exists, its number steps back, so the next initMealList drops it
     * and lastMeal falls back to the last stored meal. Otherwise the number goes up by one and a
     * name is derived.
     */
    private fun addNewMeal() {
        val maxMealNumber = if (meals.isEmpty()) 0 else meals.last().number
        when {
            lastMeal.number > maxMealNumber -> lastMeal.number--
            else -> {
                lastMeal.number++
                // установим новое название
                val nameParts = lastMeal.name.split("-")
                var newMealName = newMealName()
                if (newMealName == nameParts[0]) {
                    newMealName += when {
                        nameParts.size > 1 -> {
                            try {
                                "-${nameParts.last().toInt() + 1}"
                            } catch (e: Exception) {
                                "-${nameParts.last()}-1"
                            }
                        }
                        else -> "-1"
                    }
                }
                lastMeal.name = newMealName
            }
        }
    }

    private fun newMealName(): String {
        // Seconds since the start of today pick the name: before 11:00, before 16:00, before
        // 19:00, or later. Example: 15:30 is 55800 s, below 57600, so it gets the second name.
        val now = (Date().time - Date().startOfDay().time) / 1000
        return when {
            now < 11 * 3600 -> getString(R.string.meal_breakfast_name)
            now < 16 * 3600 -> getString(R.string.meal_lunch_name)
            now < 19 * 3600 -> getString(R.string.meal_afternoon_snack_name)
            else -> getString(R.string.meal_dinner_name)
        }
    }

    private fun showDatePickerDialog() {
        val datePickerFragment = DatePickerFragment()
        val actualCalendar = Calendar.getInstance().also {
            it.time = actualDate
        }
        datePickerFragment.setListner(this)
        datePickerFragment.setDate(actualCalendar)
        datePickerFragment.show(activity!!.supportFragmentManager, "datePicker")
    }

    /**
     * A new day starts with no pending meal, and the old rows are dropped at once. Setting the
     * ViewModel date then updates the title through the actualDate observer.
     */
    override fun returnDate(date: Calendar, tag: Any?) {
        lastMeal = Meal()
        tableForAdapter.clear()
        viewModel.actualDate.value = date.time
    }
}
