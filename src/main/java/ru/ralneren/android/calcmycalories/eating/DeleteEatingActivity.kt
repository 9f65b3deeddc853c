/*
 * Lets the user pick and delete the eating entries of one day, shown as a flat list where a Meal
 * header row precedes the eatings sharing its meal number. The activity observes the ViewModel's
 * day list, rebuilds tableForAdapter and mealsMap from it, and keeps viewModel.selected as a flag
 * list parallel to tableForAdapter, one flag per row. Clicks on a header or an eating go through
 * refreshSelected to keep header and dish flags consistent; the check-all box and the counter are
 * refreshed after each change. The delete button walks the same row positions, deletes every
 * flagged eating through the ViewModel, then leaves the screen.
 */
package ru.ralneren.android.calcmycalories.eating

import android.arch.lifecycle.Observer
import android.arch.lifecycle.ViewModelProviders
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.Menu
import android.view.MenuItem
import android.widget.CheckBox
import android.widget.EdgeEffect
import android.widget.TextView

import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap

import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.common.Tools
import ru.ralneren.android.calcmycalories.data.Eating
import ru.ralneren.android.calcmycalories.data.Food
import ru.ralneren.android.calcmycalories.data.Meal

class DeleteEatingActivity : AppCompatActivity() {

    private lateinit var viewModel: EatingViewModel
    /**
     * Meal numbers in ascending order; every position walk below visits meals in this order,
     * counting one header row and then that meal's eatings.
     */
    private var mealsNumbers: List<Int> = ArrayList()
    private val tableForAdapter = ArrayList<Any>()
    /**
     * Groups eatings by meal number; keys keep the order in which each number was first met in
     * dayEating.
     */
    private val mealsMap = LinkedHashMap<Int, MutableList<Eating>>()
    /**
     * Lets the saved scroll position be applied only on the first data delivery, so later
     * refreshes don't jump the list back.
     */
    private var needToSetScrollPosition = true
    private var scrollPosition = 0
    private var dayEating: List<Eating>? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_delete_eating)
        setSupportActionBar(findViewById(R.id.toolBar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // Tints the overscroll glow gray at every edge of the list.
        val factory = object : RecyclerView.EdgeEffectFactory() {
            override fun createEdgeEffect(view: RecyclerView, direction: Int): EdgeEffect {
                val mEdgeEffect = EdgeEffect(view.context)
                mEdgeEffect.color = Color.GRAY
                return mEdgeEffect

            }
        }
        recyclerView.edgeEffectFactory = factory

        viewModel = ViewModelProviders.of(this)[EatingViewModel::class.java]
        // LiveData delivers only once the activity is started, so the adapter assigned further
        // down in onCreate already exists when this cast runs.
        viewModel.dayEating.observe(this, Observer { list ->
            dayEating = list
            initMealList()
            refreshcount()
            checkFabEnabled()
            (findViewById<RecyclerView>(R.id.recyclerView).adapter as DeleteEatingAdapter).notifyDataSetChanged()
            if (needToSetScrollPosition) {
                needToSetScrollPosition = false
                findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(scrollPosition)
            }
        })
        // Falls back to the current time when the caller passed no date.
        viewModel.actualDate.value = Date(intent.getLongExtra("calcmycalories.ACTUAL.DATE", Date().time))
        scrollPosition = intent.getIntExtra("calcmycalories.SCROLL.POSITION", 0)

        val adapter = DeleteEatingAdapter(this)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)

        // initMealList clears and refills these same list objects in place rather than replacing
        // them.
        adapter.setEatings(tableForAdapter, viewModel.selected)

        adapter.onItemClick = { position ->
            val changed = refreshSelected(position)
            if (changed) {
                val myadapter = findViewById<RecyclerView>(R.id.recyclerView).adapter
                // Defers the refresh to the view's message queue, so it runs after the current
                // click handling has finished.
                findViewById<RecyclerView>(R.id.recyclerView).post { // отработаем запрос на обновление
                    myadapter?.notifyDataSetChanged()
                }
            }
            checkFabEnabled()
        }

        findViewById<CheckBox>(R.id.check_all_box).setOnClickListener { v ->
            adapter.checkAll((v as CheckBox).isChecked)
            refreshcount()
            checkFabEnabled()
        }

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            deleteSelected()
            refreshcount()
            // Leaves the screen straight after deleting.
            onBackPressed()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.options_in_delete_menu, menu)
        Tools.setMenuTextColor(this, findViewById<Toolbar>(R.id.toolBar), R.id.action_cancel, android.R.color.black)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.action_cancel -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Returns true when the click matched a row and flags were updated. The walk assumes each
     * header is followed directly by its eatings, in ascending meal order. Example: meal 1 with
     * two eatings and meal 3 with one gives rows 0 header, 1 and 2 dishes, 3 header, 4 dish; a
     * click on 4 skips rows 0 to 2, then sets flag 3 to flag 4.
     */
    private fun refreshSelected(clickedPosition: Int): Boolean {
        var nextPosition = 0
        var canFinish = false
        for (meal in mealsNumbers) { // пройдем по всем очередям
            val newList = mealsMap[meal]!!
            if (nextPosition == clickedPosition) {
                // клик по заголовку: его состояние переносим на все блюда
                val state = viewModel.selected[nextPosition]
                nextPosition++
                for (i in newList.indices) {
                    viewModel.selected[nextPosition] = state
                    nextPosition++
                }
                canFinish = true
                break
            } else {
                // иначе это или блюдо или заголовок
                val mealHeaderPosition = nextPosition
                var mealPosition = -1
                nextPosition++
                var curState = true
                for (i in newList.indices) {
                    if (nextPosition == clickedPosition) {
                        mealPosition = nextPosition
                    }
                    // A header stays checked only while every eating under it is checked.
                    curState = curState && viewModel.selected[nextPosition]
                    nextPosition++
                }
                if (mealPosition == clickedPosition) {
                    viewModel.selected[mealHeaderPosition] = curState
                    canFinish = true
                    break
                }
            }
        }
        if (canFinish) {
            checkAllSelected()
            refreshcount()
            return true
        } else {
            refreshcount()
            return false
        }
    }

    /**
     * Includes header flags; an empty flag list leaves the box checked.
     */
    private fun checkAllSelected() {
        var allSelected = true
        for (item in viewModel.selected) {
            allSelected = allSelected and item
        }
        findViewById<CheckBox>(R.id.check_all_box).isChecked = allSelected
    }

    /**
     * Counts only eating rows, skipping one header position per meal, and shows e.g. "... 2/5".
     * The size check avoids reading past a flag list shorter than the walked rows.
     */
    private fun refreshcount() {
        var count = 0
        var selectedCount = 0
        var nextPosition = 0

        for (meal in mealsNumbers) { // пройдем по всем очередям
            val meals = mealsMap[meal]

            nextPosition++

            for (i in meals!!.indices) {
                count++
                if (viewModel.selected.size > nextPosition && viewModel.selected[nextPosition]) {
                    selectedCount++
                }
                nextPosition++
            }
        }
        val text = getString(R.string.deleting_selected) + " " + selectedCount + "/" + count
        findViewById<TextView>(R.id.selected_count_text_vew).text = text
    }

    /**
     * Rebuilds the table and meal groups from the latest day list; a missing meal number counts as
     * meal 0 and a missing name as an empty string.
     */
    private fun initMealList() {
        tableForAdapter.clear()
        mealsMap.clear()
        dayEating?.let {
            for (eating in it) {
                val mealNumber = eating.mealNumber ?: 0
                val mealName = eating.mealName ?: ""
                if (!mealsMap.containsKey(mealNumber)) {
                    tableForAdapter.add(Meal(mealNumber, mealName))
                    mealsMap[mealNumber] = mutableListOf()
                }
                mealsMap[mealNumber]?.add(eating)
                tableForAdapter.add(eating)
            }
        }
        mealsNumbers = mealsMap.keys.sortedBy { it }

        // Flags are reset only when the row count changes, so selections kept in the ViewModel
        // survive a re-delivery of a list with the same row count, such as after rotation.
        if (viewModel.selected.size != tableForAdapter.size) {
            viewModel.clearSelected()

            // специально размером со основную таблицу адаптера (чтобы не вычислять после)
            for (i in 0 until tableForAdapter.size) {
                viewModel.selected.add(false)
            }
        }

    }

    /**
     * Uses the same header-then-eatings walk as refreshSelected, so a flag at a header position
     * never causes a delete.
     */
    private fun deleteSelected() {
        var nextPosition = 0
        for (meal in mealsNumbers) { // пройдем по всем очередям
            val meals = mealsMap[meal]
            nextPosition++

            for (i in meals!!.indices) {
                if (viewModel.selected[nextPosition]) {
                    viewModel.delete(Food(meals[i]))
                }
                nextPosition++
            }
        }
        // Drops all flags so the next list delivery rebuilds them to fit the new row count.
        viewModel.clearSelected()
    }

    /**
     * Disables the delete button and tints it gray when no flag is set, including when the list is
     * empty; otherwise enables it with the red tint.
     */
    private fun checkFabEnabled() {
        var noneSelected = true
        for (item in viewModel.selected) {
            noneSelected = noneSelected and !item
        }
        if (noneSelected) {
            findViewById<FloatingActionButton>(R.id.fab).isEnabled = false
            findViewById<FloatingActionButton>(R.id.fab).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorGrayForDisabled))
        } else {
            findViewById<FloatingActionButton>(R.id.fab).isEnabled = true
            findViewById<FloatingActionButton>(R.id.fab).backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorRedTitle))
        }
    }
}
