/*
 * Drives the eating screen of MainActivity and the screens it opens, with products and eatings
 * inserted first. Each test starts the activity and waits for the expected row count. It then acts
 * through views, menu items and dialogs, and checks both the shown texts and the stored rows.
 * Meals show as a header row followed by their eatings, so the row counts add headers to eatings.
 * Screens opened for a result are reached with next and handed back through returnResult.
 */
package ru.ralneren.android.calcmycalories.eating

import android.app.AlertDialog
import android.content.DialogInterface
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.ralneren.android.calcmycalories.AppTest
import ru.ralneren.android.calcmycalories.MainActivity
import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.common.AppState
import ru.ralneren.android.calcmycalories.data.Food
import ru.ralneren.android.calcmycalories.data.Product
import ru.ralneren.android.calcmycalories.dayBefore
import ru.ralneren.android.calcmycalories.product.ProductsListActivity
import ru.ralneren.android.calcmycalories.product.SelectWeightActivity

class EatingTest : AppTest() {

    /**
     * Set by startWithRows or directly in a test; every helper below reads its views from it.
     */
    private lateinit var main: MainActivity
    /**
     * Looked up on each use, so it follows the view the current fragment shows.
     */
    private val list get() = main.findViewById<RecyclerView>(R.id.recyclerView)
    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    /**
     * Keeps the id returned by insert, so eatings made from the product point at the stored row.
     */
    private fun product(name: String, calories: Double) = db { Product(name, calories).also { it.id = productDao().insert(it) } }
    private fun food(product: Product, meal: Int, mealName: String, weight: Double, date: Date = Date()) =
            db { foodDao().insert(Food(product, meal, mealName, weight, date)) }

    /** The app's names by time of day: breakfast before 11, lunch before 16, snack before 19. */
    private fun mealNameNow(): String {
        // 10:59 gives breakfast, 11:00 lunch, 18:59 the afternoon snack and 19:00 dinner; the hour
        // is read on each call.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return main.getString(when {
            hour < 11 -> R.string.meal_breakfast_name
            hour < 16 -> R.string.meal_lunch_name
            hour < 19 -> R.string.meal_afternoon_snack_name
            else -> R.string.meal_dinner_name
        })
    }

    /**
     * The count includes meal headers: one meal with one eating is 2 rows, and with no eatings the
     * list still shows 1.
     */
    private fun startWithRows(rows: Int) {
        main = startMain()
        waitUntil("$rows rows") { list.adapter!!.itemCount == rows }
    }

    /**
     * Sets the text, then sends the Done editor action, as the keyboard would after typing.
     */
    private fun typeMaximum(value: String) = main.findViewById<EditText>(R.id.eating_title_max).run {
        setText(value)
        onEditorAction(EditorInfo.IME_ACTION_DONE)
    }

    @Test
    fun dailyMaximumIsKeptForTheDayAndHeaderShowsRestOrOverrun() {
        seeded()
        food(product("Каша", 250.0), 1, "Завтрак", 100.0)
        // Каша at 250 per 100 g, with 100 g eaten, gives a total of 250.
        startWithRows(2)
        // No maximum is stored for the day yet, so the rest is taken from the saved one, 300.
        waitUntil("the rest") { text(R.id.eating_title_rest) == "50" }
        typeMaximum("1000")
        // 1000 − 250 = 750, and the typed maximum also becomes AppState.maxCalories.
        waitUntil("the rest") { text(R.id.eating_title_rest) == "750" }
        assertEquals(1000.0, AppState.instance.maxCalories, 0.0)
        assertEquals("250", text(R.id.eating_title_total))
        assertEquals(main.getString(R.string.select_weight_rest), text(R.id.eating_title_rest_text))
        assertEquals(ContextCompat.getColor(main, R.color.colorBrownTitle), main.findViewById<TextView>(R.id.eating_title_rest).currentTextColor)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.eating_title_sign).visibility)

        typeMaximum("200")
        // 250 − 200 = 50 over. The same field shows the overrun as a positive number, with the
        // "more" label, the red colour and the visible sign.
        waitUntil("the overrun") { text(R.id.eating_title_rest) == "50" }
        assertEquals(main.getString(R.string.select_weight_more), text(R.id.eating_title_rest_text))
        assertEquals(ContextCompat.getColor(main, R.color.colorRedTitle), main.findViewById<TextView>(R.id.eating_title_rest).currentTextColor)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.eating_title_sign).visibility)
        // One MAXCALORIES (7) record for the day, updated rather than added again.
        waitUntil("the stored maximum") { rows("SELECT measurement_type, main_value FROM measurements_table") == listOf(listOf("7", "200")) }
    }

    @Test
    fun productPickedInTheListAndWeighedIsStoredInANewMeal() {
        seeded()
        startWithRows(1)
        main.findViewById<View>(R.id.eating_add_button).performClick()
        val products = next<ProductsListActivity>(main)
        // No maximum is stored for the day yet, so the rest handed on is the saved one, 300.
        assertEquals(300, products.intent.getIntExtra(EatingFragment.REST_PARAMETER, -1))
        val productsList = products.findViewById<RecyclerView>(R.id.recyclerView)
        // The filter narrows the list to a single row before the tap.
        products.findViewById<EditText>(R.id.filter_text).setText("Яблоко")
        waitUntil("the product") { productsList.adapter!!.itemCount == 1 }
        productsList.row("Яблоко").performClick()
        val weight = next<SelectWeightActivity>(products)
        waitUntil("the product") { weight.findViewById<TextView>(R.id.text_product).text.startsWith("Яблоко") }
        weight.findViewById<NumberPicker>(R.id.weight_picker).value = 200
        weight.findViewById<View>(R.id.fab).performClick()
        // Results go back innermost first: the weight screen to the product list, then the product
        // list to the main screen.
        returnResult(weight, products)
        returnResult(products, main)

        waitUntil("the eating row") { list.adapter!!.itemCount == 2 }
        // 200 g of the catalogue apple gives 94, so it comes to about 47 per 100 g.
        assertEquals(listOf(mealNameNow(), "Яблоко 200 г, 94 ккал"), list.rowTexts())
        assertEquals("94", text(R.id.eating_title_total))
        // dayBefore(0) is the start of today, so the comparison yields 1 when the stored date is
        // today.
        assertEquals(listOf(listOf("1", mealNameNow(), "200", "1")),
                rows("SELECT meal_number, meal_name, food_weight, food_date >= ${Date().dayBefore(0).time} FROM eating_table"))
    }

    @Test
    fun tappedEatingGetsTheWeightChosenOnTheWeightScreen() {
        seeded()
        food(product("Каша", 250.0), 1, "Завтрак", 100.0)
        startWithRows(2)
        list.row("Каша").performClick()
        // Tapping an eating opens the weight screen for it directly, without the product list.
        val weight = next<SelectWeightActivity>(main)
        // The picker starts at the stored 100 g.
        waitUntil("the weight") { weight.findViewById<NumberPicker>(R.id.weight_picker).value == 100 }
        weight.findViewById<NumberPicker>(R.id.weight_picker).value = 150
        weight.findViewById<View>(R.id.fab).performClick()
        returnResult(weight, main)
        waitUntil("the new weight") { rows("SELECT food_weight FROM eating_table") == listOf(listOf("150")) }
        // 150 × 250 / 100 = 375.
        waitUntil("the new total") { text(R.id.eating_title_total) == "375" }
    }

    /**
     * Tapping a meal header's text opens a rename dialog. idle lets the dialog show before it is
     * read, and again lets the rename take effect.
     */
    private fun renameMeal(row: String, name: String) {
        list.row(row).findViewById<TextView>(R.id.text_view).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.editText).setText(name)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun newMealIsNamedByTimeOfDayAndRenamingRewritesOnlySavedMeals() {
        seeded()
        val porridge = product("Каша", 250.0)
        food(porridge, 1, "Завтрак", 100.0)
        food(porridge, 1, "Завтрак", 50.0)
        // Two eatings in one meal make a header plus two rows.
        startWithRows(3)
        main.findViewById<View>(R.id.newMealButton).performClick()
        // The new meal is added as the last header, named by the time of day.
        assertEquals(mealNameNow(), list.rowTexts().last())
        renameMeal(mealNameNow(), "Перекус")
        assertEquals("Перекус", list.rowTexts().last())
        // The new meal has no eatings, so its new name lives only in the list and the stored names
        // stay "Завтрак".
        assertEquals(listOf(listOf("Завтрак"), listOf("Завтрак")), rows("SELECT meal_name FROM eating_table"))

        renameMeal("Завтрак", "Первый завтрак")
        // Renaming a saved meal rewrites the meal name of every eating in it.
        waitUntil("the renamed rows") { rows("SELECT DISTINCT meal_name FROM eating_table") == listOf(listOf("Первый завтрак")) }
        // Pressing the button again while the new meal is empty takes it back.
        main.findViewById<View>(R.id.newMealButton).performClick()
        assertEquals(3, list.adapter!!.itemCount)
    }

    @Test
    fun newMealWithTheLastMealsNameGetsTheNextNumber() {
        seeded()
        main = startMain()
        // Inserted after the activity starts; the list picks it up without a restart.
        food(product("Каша", 250.0), 1, mealNameNow() + "-3", 100.0)
        waitUntil("the meal") { list.adapter!!.itemCount == 2 }
        main.findViewById<View>(R.id.newMealButton).performClick()
        // When the last meal is the current meal's name followed by -3, the new meal is named with
        // -4.
        assertEquals(mealNameNow() + "-4", list.rowTexts().last())
    }

    @Test
    fun anotherDayIsPickedInTheCalendarAndShownWithARedTitle() {
        seeded()
        val yesterday = Date().dayBefore(1)
        // Eaten at 20:00 yesterday: 80 g × 250 / 100 = 200.
        food(product("Каша", 250.0), 1, "Ужин", 80.0, Date(yesterday.time + 20 * 3600 * 1000L))
        startWithRows(1)
        shadowOf(main).clickMenuItem(R.id.action_calendar)
        val picker = pickDate(yesterday)
        // The picker offers no day after today.
        assertTrue(picker.datePicker.maxDate <= System.currentTimeMillis())

        waitUntil("yesterday's eating") { list.adapter!!.itemCount == 2 }
        val title = DateFormat.getDateInstance(DateFormat.LONG).format(yesterday)
        assertEquals(title, main.title.toString())
        // The title view is found among the toolbar's children by its text.
        val titleView = main.findViewById<Toolbar>(R.id.toolBar).let { bar -> (0 until bar.childCount).map(bar::getChildAt).first { it is TextView && it.text == title } as TextView }
        // A day other than today gets the red title colour.
        assertEquals(ContextCompat.getColor(main, R.color.colorRedTitle), titleView.currentTextColor)
        assertEquals("200", text(R.id.eating_title_total))
    }

    private fun deleteScreen(): DeleteEatingActivity {
        shadowOf(main).clickMenuItem(R.id.action_delete)
        // Opened without a result; the screen shows five rows, two meal headers and three eatings.
        return next<DeleteEatingActivity>(main, forResult = false).also { screen ->
            waitUntil("the rows") { screen.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount == 5 }
        }
    }

    /**
     * Rows: the Завтрак header, 100, 50, the Обед header, 70.
     */
    private fun threeEatingsInTwoMeals() {
        seeded()
        val porridge = product("Каша", 250.0)
        food(porridge, 1, "Завтрак", 100.0)
        food(porridge, 1, "Завтрак", 50.0)
        food(porridge, 2, "Обед", 70.0)
        startWithRows(5)
    }

    @Test
    fun checkedMealDeletesItsEatings() {
        threeEatingsInTwoMeals()
        val screen = deleteScreen()
        val rows = screen.findViewById<RecyclerView>(R.id.recyclerView)
        // Tapping a meal header selects all of its eatings.
        rows.row("Завтрак").performClick()
        idle()
        // Only eatings are counted: 2 of 3, not counting headers.
        assertEquals("Выбрано 2/3", screen.findViewById<TextView>(R.id.selected_count_text_vew).text.toString())
        screen.findViewById<View>(R.id.fab).performClick()
        // Deleting closes the screen; the removal is then checked in the table.
        assertTrue(screen.isFinishing)
        waitUntil("the deletion") { rows("SELECT food_weight FROM eating_table") == listOf(listOf("70")) }
    }

    @Test
    fun mealHeaderIsCheckedOnlyWithAllItsItemsAndSelectAllChecksEverything() {
        threeEatingsInTwoMeals()
        val screen = deleteScreen()
        val rows = screen.findViewById<RecyclerView>(R.id.recyclerView)
        val fab = screen.findViewById<View>(R.id.fab)
        fun checks() = rows.rows().map { it.findViewById<CheckBox>(R.id.check_box).isChecked }
        // The delete button stays disabled until something is checked.
        assertFalse(fab.isEnabled)
        // Row 1 is the first Завтрак eating; its header stays unchecked while the second eating is
        // not.
        rows.rows()[1].performClick()
        idle()
        assertEquals(listOf(false, true, false, false, false), checks())
        assertTrue(fab.isEnabled)
        rows.rows()[2].performClick()
        idle()
        // Once both eatings are checked, their header is checked as well.
        assertEquals(listOf(true, true, true, false, false), checks())
        rows.rows()[1].performClick()
        idle()
        // Unchecking one eating unchecks the header but leaves the other eating checked.
        assertEquals(listOf(false, false, true, false, false), checks())
        screen.findViewById<CheckBox>(R.id.check_all_box).performClick()
        idle()
        // Select all checks the headers too, and the count reaches 3/3.
        assertEquals(listOf(true, true, true, true, true), checks())
        assertEquals("Выбрано 3/3", screen.findViewById<TextView>(R.id.selected_count_text_vew).text.toString())
    }
}
