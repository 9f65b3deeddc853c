/*
 * Robolectric tests that drive the product screens the way a user reaches them, from the eating
 * screen's add button. They check both the rows shown on screen and the database rows the screens
 * write. Every test calls seeded() first. The helpers product and eaten read and write the
 * database directly, and productsList and weightScreenOf open a screen and wait for its
 * asynchronous load. Activities are chained with next, and results are handed back up the stack
 * with returnResult in reverse order of opening, as the real flow does.
 */
package ru.ralneren.android.calcmycalories.product

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.Spinner
import android.widget.TextView
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.ralneren.android.calcmycalories.AppTest
import ru.ralneren.android.calcmycalories.MainActivity
import ru.ralneren.android.calcmycalories.R
import ru.ralneren.android.calcmycalories.common.AppState
import ru.ralneren.android.calcmycalories.data.Food
import ru.ralneren.android.calcmycalories.data.Measurement
import ru.ralneren.android.calcmycalories.data.Product
import ru.ralneren.android.calcmycalories.dayBefore
import ru.ralneren.android.calcmycalories.eating.EatingFragment
import ru.ralneren.android.calcmycalories.measurement.MeasurementType

class ProductsTest : AppTest() {

    /**
     * Reassigned by each productsList call; later returnResult(screen, main) relies on it being
     * the activity that opened the list.
     */
    private lateinit var main: MainActivity

    /**
     * Finds a product's row id by exact name and reads only the first matching row, so with
     * duplicate names just one id is returned.
     */
    private fun product(name: String) = db { query("SELECT id FROM products_table WHERE product_name = ?", arrayOf(name)).use { it.moveToFirst(); it.getLong(0) } }

    /**
     * Records a breakfast eating of the named product, linked to the stored row by id, so the
     * product counts as recently eaten.
     */
    private fun eaten(name: String, weight: Double, date: Date) = db { foodDao().insert(Food(Product(name).also { it.id = product(name) }, 1, "Завтрак", weight, date)) }

    /** The product list as the eating screen's button opens it. */
    private fun productsList(): ProductsListActivity {
        main = startMain()
        // The list is opened from the main screen rather than built directly, so it is started for
        // a result as in the app.
        main.findViewById<View>(R.id.eating_add_button).performClick()
        // Seven is the number of top-level rows the seeded data gives: five groups and two
        // ungrouped products, as the first test lists. Reaching it means the load has finished.
        return next<ProductsListActivity>(main).also { screen ->
            waitUntil("the catalogue") { screen.list.adapter!!.itemCount >= 7 }
        }
    }

    /**
     * Resolved on every access rather than cached, so a view replaced by recreation is still
     * found.
     */
    private val ProductsListActivity.list get() = findViewById<RecyclerView>(R.id.recyclerView)
    private val ProductsListActivity.filter get() = findViewById<EditText>(R.id.filter_text)

    @Test
    fun listShowsRecentProductsThenGroupsThenUngroupedProductsAndFilters() {
        seeded()
        eaten("Банан", 120.0, Date().dayBefore(1))
        val screen = productsList()
        waitUntil("the recent products") { screen.list.rowTexts().first() == "Недавние" }
        // The expected order is the recent section holding yesterday's banana, then groups in
        // alphabetical order, then products without a group.
        assertEquals(listOf("Недавние", "Банан 96 ккал", "Молочные продукты", "Мясо, рыба, яйца", "Овощи", "Фрукты", "Хлеб и крупы", "Масло сливочное 748 ккал", "Сахар 398 ккал"),
                screen.list.rowTexts())
        // The match is found inside the Фрукты group, and the section header and group rows drop
        // out, so the filter searches products across all groups.
        screen.filter.setText("ябл")
        assertEquals(listOf("Яблоко 47 ккал"), screen.list.rowTexts())
    }

    @Test
    fun recentProductsFollowTheSettings() {
        seeded()
        eaten("Банан", 120.0, Date().dayBefore(1))
        // Limited to today's eatings, the recent section has nothing to show for yesterday's
        // banana, so its header is absent.
        AppState.instance.recentForToday = true
        var screen = productsList()
        assertFalse(screen.list.rowTexts().contains("Недавние"))
        AppState.instance.recentForToday = false
        // With recentShow off, the section is hidden whatever recentForToday says.
        AppState.instance.recentShow = false
        screen = productsList()
        assertFalse(screen.list.rowTexts().contains("Недавние"))
    }

    @Test
    fun productPickedInAGroupReachesTheEatingScreen() {
        seeded()
        val screen = productsList()
        screen.list.row("Фрукты").performClick()
        val group = next<ProductsInGroupListActivity>(screen)
        // The four rows are the group title plus its three fruits.
        waitUntil("the group's products") { group.list.adapter!!.itemCount == 4 }
        assertEquals(listOf("Группа Фрукты", "Апельсин 43 ккал", "Банан 96 ккал", "Яблоко 47 ккал"), group.list.rowTexts())
        group.filter.setText("бан")
        assertEquals(listOf("Группа Фрукты", "Банан 96 ккал"), group.list.rowTexts())
        group.list.row("Банан").performClick()
        val weight = next<SelectWeightActivity>(group)
        // A product picked inside a group reaches the weight screen with meal number 0.
        assertEquals(0, weight.intent.getIntExtra(EatingFragment.MEAL_NUMBER, -1))
        waitUntil("the product") { weight.findViewById<TextView>(R.id.text_product).text.startsWith("Банан") }
        // No earlier eating of the banana exists here, so the weight saved is the 100 the screen
        // offers by default, as the final query shows.
        weight.findViewById<View>(R.id.fab).performClick()
        returnResult(weight, group)
        returnResult(group, screen)
        returnResult(screen, main)
        waitUntil("the eating") { rows("SELECT product_name, food_weight FROM eating_table JOIN products_table ON product_id = products_table.id") == listOf(listOf("Банан", "100")) }
    }

    @Test
    fun deleteModeMarksProductsDeletedAndRemovesGroupsWithTheirProducts() {
        seeded()
        val screen = productsList()
        // The delete action switches the list into selection mode and shows the select-all bar.
        shadowOf(screen).clickMenuItem(R.id.action_delete)
        idle()
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.selectAllView).visibility)
        // A tap while the list is being refreshed is dropped.
        val sugar = screen.list.row("Сахар")
        screen.list.adapter!!.notifyDataSetChanged()
        sugar.performClick()
        screen.list.row("Сахар").performClick()
        screen.list.row("Овощи").performClick()
        // Two taps were counted out of the seven top-level rows, so the stale tap above added
        // nothing.
        assertEquals("Выбрано 2/7", screen.findViewById<TextView>(R.id.selected_count_text_vew).text.toString())
        screen.findViewById<View>(R.id.fab).performClick()
        waitUntil("the deletion") { screen.list.rowTexts().none { it.contains("Сахар") || it.contains("Овощи") } }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.selectAllView).visibility)
        // An ungrouped product is kept but flagged deleted (value 1).
        assertEquals(listOf(listOf("1")), rows("SELECT product_is_deleted FROM products_table WHERE product_name = 'Сахар'"))
        // Огурец sat inside the Овощи group; deleting the group removes that product's row
        // entirely, not just its flag.
        assertEquals(listOf<List<String>>(), rows("SELECT * FROM products_table WHERE product_name = 'Огурец'"))
        assertEquals(listOf<List<String>>(), rows("SELECT * FROM product_groups_table WHERE group_name = 'Овощи'"))
    }

    @Test
    fun productCreatedFromTheListIsFoundByTheFilter() {
        seeded()
        val screen = productsList()
        screen.findViewById<View>(R.id.fab).performClick()
        val edit = next<EditProductActivity>(screen)
        val name = edit.findViewById<TextInputEditText>(R.id.product_name)
        // With the name left empty, saving sets an error on the name field and keeps the activity
        // open.
        edit.findViewById<View>(R.id.fab).performClick()
        assertEquals(edit.getString(R.string.edit_product_error), name.error.toString())
        assertFalse(edit.isFinishing)

        // "New group" opens a dialog; the group made there is selected.
        val spinner = edit.findViewById<Spinner>(R.id.group_spinner)
        // Waiting for seven entries means the groups have loaded; the last entry is the one that
        // opens the new-group dialog.
        waitUntil("the groups") { spinner.adapter.count == 7 }
        spinner.setSelection(spinner.adapter.count - 1)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        dialog.findViewById<EditText>(R.id.editText).setText("Ягоды")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("the new group") { spinner.selectedItem.toString() == "Ягоды" }
        // The displayed view is checked as well as the selected item, so the spinner's visible
        // text must also follow the new group.
        assertEquals("Ягоды", (spinner.selectedView as TextView).text.toString())

        name.setText("Сырники")
        edit.findViewById<NumberPicker>(R.id.calories_picker).value = 220
        edit.findViewById<TextInputEditText>(R.id.product_notes).setText("со сметаной")
        edit.findViewById<View>(R.id.fab).performClick()
        returnResult(edit, screen)
        // The returned result puts the new name into the list filter, leaving that product as the
        // only row.
        assertEquals("Сырники", screen.filter.text.toString())
        waitUntil("the new product") { screen.list.rowTexts() == listOf("Сырники 220 ккал") }
        assertEquals(listOf(listOf("220", "Ягоды", "со сметаной")),
                rows("SELECT calories_quantity, group_name, user_notes FROM products_table JOIN product_groups_table ON group_id = product_groups_table.id WHERE product_name = 'Сырники'"))
    }

    @Test
    fun caloriesSetToZeroOutlastARotation() {
        seeded()
        // The editor is started directly with the product-id extra, skipping the list.
        val edit = Robolectric.buildActivity(EditProductActivity::class.java, Intent().putExtra("calcmycalories.PRODUCT.ID", product("Сахар"))).setup()
        val calories = { edit.get().findViewById<NumberPicker>(R.id.calories_picker) }
        waitUntil("the product") { calories().value == 398 }
        calories().value = 0
        // recreate stands in for a rotation. If the stored product were loaded again afterwards,
        // the picker would show 398 instead of the 0 the user chose.
        edit.recreate()
        idle()
        assertEquals(0, calories().value)
    }

    @Test
    fun productRestoredAfterTheAppWasEndedIsSaved() {
        seeded()
        val intent = Intent().putExtra("calcmycalories.PRODUCT.ID", product("Творог 5%"))
        val before = Robolectric.buildActivity(EditProductActivity::class.java, intent).setup()
        waitUntil("the product") { before.get().findViewById<NumberPicker>(R.id.calories_picker).value == 121 }
        // State saved from the first instance is handed to a fresh activity, as when the system
        // restores a screen after the process has ended.
        val edit = Robolectric.buildActivity(EditProductActivity::class.java, intent).setup(Bundle().also { before.saveInstanceState(it) }).get()
        // The group spinner is awaited so the product has loaded into the restored screen before
        // the calories are changed and saved.
        waitUntil("the product") { edit.findViewById<Spinner>(R.id.group_spinner).selectedItem.toString() == "Молочные продукты" }
        edit.findViewById<NumberPicker>(R.id.calories_picker).value = 130
        edit.findViewById<View>(R.id.fab).performClick()
        waitUntil("the change") { rows("SELECT calories_quantity FROM products_table WHERE product_name = 'Творог 5%'") == listOf(listOf("130")) }
    }

    /** The weight screen of a product eaten before, opened from the product list. */
    private fun weightScreenOf(name: String): SelectWeightActivity {
        val screen = productsList()
        // Filtering first brings a grouped product such as Творог 5% to the top level, where
        // row(name) can find it.
        screen.filter.setText(name)
        screen.list.row(name).performClick()
        return next<SelectWeightActivity>(screen).also { weight ->
            waitUntil("the product") { weight.findViewById<TextView>(R.id.text_product).text.startsWith(name) }
        }
    }

    @Test
    fun productIsEditedFromTheWeightScreenAndShared() {
        seeded()
        val weight = weightScreenOf("Творог 5%")
        shadowOf(weight).clickMenuItem(R.id.action_edit)
        // The editor opened from the weight screen is started without expecting a result.
        val edit = next<EditProductActivity>(weight, forResult = false)
        val name = edit.findViewById<TextInputEditText>(R.id.product_name)
        waitUntil("the product") { name.text.toString() == "Творог 5%" }
        assertEquals(121, edit.findViewById<NumberPicker>(R.id.calories_picker).value)
        assertEquals("Молочные продукты", edit.findViewById<Spinner>(R.id.group_spinner).selectedItem.toString())

        edit.findViewById<TextInputEditText>(R.id.product_notes).setText("к завтраку")
        val share = ComponentName("share.target", "Share")
        // A target for ACTION_SEND with text/plain is registered so the share intent has an
        // activity to resolve to.
        shadowOf(edit.packageManager).addActivityIfNotPresent(share)
        shadowOf(edit.packageManager).addIntentFilterForActivity(share, IntentFilter(Intent.ACTION_SEND).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataType("text/plain") })
        shadowOf(edit).clickMenuItem(R.id.action_share)
        val sent = shadowOf(edit).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals("text/plain", sent.type)
        // The shared text is a header line, then "name / group : calories ккал", then the notes,
        // each line ending in a newline.
        assertEquals("${edit.getString(R.string.edit_product_share)}\nТворог 5% / Молочные продукты : 121 ккал\nк завтраку\n", sent.getStringExtra(Intent.EXTRA_TEXT))

        edit.findViewById<NumberPicker>(R.id.calories_picker).value = 130
        edit.findViewById<View>(R.id.fab).performClick()
        waitUntil("the change") { rows("SELECT calories_quantity, user_notes FROM products_table WHERE product_name = 'Творог 5%'") == listOf(listOf("130", "к завтраку")) }
    }

    @Test
    fun weightAndCaloriesFollowEachOtherAndTheRestTurnsRed() {
        seeded()
        eaten("Банан", 120.0, Date().dayBefore(1))
        db { measurementDao().insert(Measurement(MeasurementType.MAXCALORIES, 300.0)) }
        val weight = weightScreenOf("Банан")
        val weightPicker = weight.findViewById<NumberPicker>(R.id.weight_picker)
        val caloriesPicker = weight.findViewById<NumberPicker>(R.id.calories_picker)
        val rest = weight.findViewById<TextView>(R.id.text_rest)
        // The last eaten weight is offered.
        waitUntil("the last weight") { weightPicker.value == 120 }
        // The banana has 96 kcal per 100, so 120 gives 115.2, shown as 115.
        assertEquals(115, caloriesPicker.value)

        weightPicker.value = 400
        // Setting a NumberPicker's value in code does not notify its listener, so the change is
        // delivered by hand.
        shadowOf(weightPicker).onValueChangeListener.onValueChange(weightPicker, 120, 400)
        // 400 gives 96 × 4 = 384 kcal; against the stored daily limit of 300, that is 84 over,
        // shown in red.
        assertEquals(384, caloriesPicker.value)
        assertEquals("Перебор: 84 ккал", rest.text.toString())
        assertEquals(ContextCompat.getColor(weight, R.color.colorRedTitle), rest.currentTextColor)

        caloriesPicker.value = 48
        shadowOf(caloriesPicker).onValueChangeListener.onValueChange(caloriesPicker, 384, 48)
        // The reverse calculation gives 48 kcal / 96 × 100 = 50 of weight; the remainder is 300 −
        // 48 = 252, shown in black.
        assertEquals(50, weightPicker.value)
        waitUntil("the rest") { rest.text.toString() == "Осталось: 252 ккал" }
        assertEquals(Color.BLACK, rest.currentTextColor)
    }

    @Test
    fun weightScreenHandedAnotherProductShowsIt() {
        seeded()
        // The weight screen is started directly with a product id, not from the list.
        val weight = Robolectric.buildActivity(SelectWeightActivity::class.java, Intent().putExtra("calcmycalories.PRODUCT.ID", product("Банан"))).setup()
        val text = { weight.get().findViewById<TextView>(R.id.text_product).text.toString() }
        waitUntil("the product") { text().startsWith("Банан") }
        // A new intent with a different product reaches the same running activity, which must load
        // and show that product.
        weight.newIntent(Intent().putExtra("calcmycalories.PRODUCT.ID", product("Яблоко")))
        waitUntil("the other product") { text().startsWith("Яблоко") }
    }
}
