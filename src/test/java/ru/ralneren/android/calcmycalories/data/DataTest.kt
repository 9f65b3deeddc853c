/*
 * Checks the Room data layer directly: the catalogue loaded on first start, removal of
 * soft-deleted products on reopen, inclusive day ranges for eatings, stored date ranges, the
 * recent-products query and cascading removal of a group. Rows are added through the DAOs inside
 * db blocks. They are read back either with raw SQL through rows, whose cells come back as
 * strings, or by awaiting the LiveData the DAOs return.
 */
package ru.ralneren.android.calcmycalories.data

import android.arch.lifecycle.LiveData
import android.arch.lifecycle.Observer
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import ru.ralneren.android.calcmycalories.AppTest
import ru.ralneren.android.calcmycalories.dayBefore
import ru.ralneren.android.calcmycalories.endOfDay
import ru.ralneren.android.calcmycalories.startOfDay

class DataTest : AppTest() {

    /**
     * Observes without a lifecycle owner until the first value arrives, then detaches. The
     * separate delivered flag lets a null value count as an answer.
     */
    private fun <T> LiveData<T>.await(): T? {
        var result: T? = null
        var delivered = false
        val observer = Observer<T> { result = it; delivered = true }
        observeForever(observer)
        waitUntil("the query") { delivered }
        removeObserver(observer)
        return result
    }

    /**
     * The id returned by insert is set on the object, so Food rows built from it point at the
     * stored product.
     */
    private fun product(name: String, calories: Double = 100.0) = db { Product(name, calories).also { it.id = productDao().insert(it) } }

    /**
     * Every eating here goes into meal 1, named "Завтрак"; only the product, weight and date vary.
     */
    private fun eat(product: Product, weight: Double, date: Date) = db { foodDao().insert(Food(product, 1, "Завтрак", weight, date)) }

    @Test
    fun catalogueIsLoadedOnFirstStartIntoGroupsProductsAndFourContentsEach() {
        startMain()
        seeded()
        // COUNT(*) - COUNT(group_id) counts products with a null group; two catalogue products
        // have none.
        assertEquals(listOf(listOf("5", catalogueSize.toString(), "2")),
                rows("SELECT (SELECT COUNT(*) FROM product_groups_table), COUNT(*), COUNT(*) - COUNT(group_id) FROM products_table"))
        assertEquals(listOf(listOf("Молочные продукты", "121")),
                rows("SELECT group_name, calories_quantity FROM products_table JOIN product_groups_table ON group_id = product_groups_table.id WHERE product_name = 'Творог 5%'"))
        // Each product has one row for each content type, 0 to 3.
        assertEquals(listOf(listOf("0", "17.2"), listOf("1", "5"), listOf("2", "1.8"), listOf("3", "30")),
                rows("SELECT content_type, content_quantity FROM contents_table JOIN products_table ON product_id = products_table.id WHERE product_name = 'Творог 5%' ORDER BY content_type"))
    }

    @Test
    fun softDeletedProductsThatNothingRefersToAreRemovedOnOpen() {
        seeded()
        val unused = product("Забытый")
        val eaten = product("Съеденный")
        eat(eaten, 100.0, Date())
        // Both products are flagged deleted. Once the database is closed and opened again, only
        // the product an eating still refers to survives, and loadDeletedProducts then comes back
        // empty.
        db { productDao().update(listOf(unused, eaten).onEach { it.isDeleted = true }) }
        closeDatabase()
        seeded()
        waitUntil("the removal") { rows("SELECT product_name FROM products_table WHERE product_is_deleted = 1") == listOf(listOf("Съеденный")) }
        assertEquals(listOf<Product>(), db { productDao().loadDeletedProducts() })
    }

    @Test
    fun dayRangeTakesEatingsFromBothEndsOfTheDayOnly() {
        seeded()
        val day = Date().dayBefore(2)
        val porridge = product("Каша", 250.0)
        // One eating falls a millisecond before the day, one on each edge and one a millisecond
        // after. Only weights 2 and 3 come back, so both ends of the range are inclusive.
        eat(porridge, 1.0, Date(day.startOfDay().time - 1))
        eat(porridge, 2.0, day.startOfDay())
        eat(porridge, 3.0, day.endOfDay())
        eat(porridge, 4.0, Date(day.endOfDay().time + 1))
        val eatings = db { foodDao().loadEatingsForDates(day.startOfDay(), day.endOfDay()) }.await()!!
        // calories stays the product's 250 whatever the weight.
        assertEquals(listOf("Каша 2.0 250.0", "Каша 3.0 250.0"), eatings.map { "${it.name} ${it.weight} ${it.calories}" })
    }

    @Test
    fun storedDateRangesComeBackWithTheirStartAndEnd() {
        seeded()
        val start = Date().dayBefore(7)
        val end = Date().startOfDay()
        db { theDateDao().insert(TheDate(0, start, end)) }
        assertEquals(listOf(start to end), db { theDateDao().loadAllDates() }.await()!!.map { it.start to it.end })
    }

    @Test
    fun recentProductsAreTheLatestEatenOnceEachUpToTheCount() {
        seeded()
        // Первый is eaten three days back and again one day back, Второй two days back, Третий
        // four and Давний ten.
        val (first, second, third, old) = listOf("Первый", "Второй", "Третий", "Давний").map { product(it) }
        eat(first, 1.0, Date().dayBefore(3))
        eat(second, 1.0, Date().dayBefore(2))
        eat(third, 1.0, Date().dayBefore(4))
        eat(first, 1.0, Date().dayBefore(1))
        eat(old, 1.0, Date().dayBefore(10))
        // The window covers the last seven days, so Давний, at ten days back, is left out.
        fun recent(count: Int) = db { foodDao().loadProductsForDates(Date().dayBefore(7), Date(), count) }.await()!!.map { it.name }
        // Products are ordered by their latest eating, and Первый appears once though eaten twice;
        // a count of 2 keeps only the two most recent.
        assertEquals(listOf("Первый", "Второй", "Третий"), recent(8))
        assertEquals(listOf("Первый", "Второй"), recent(2))
    }

    @Test
    fun removingAGroupRemovesItsProductsWithTheirEatingsAndContents() {
        seeded()
        val fruit = db { query("SELECT id FROM product_groups_table WHERE group_name = 'Фрукты'", null).use { it.moveToFirst(); it.getLong(0) } }
        val apple = db { productDao().getProductWith(rows("SELECT id FROM products_table WHERE product_name = 'Яблоко'")[0][0]!!.toLong()) }
        eat(apple, 150.0, Date())
        // The group's three products go with it, together with the eating of Яблоко and four
        // contents per product, so (catalogueSize − 3) × 4 content rows remain.
        db { productGroupDao().delete(ProductGroup(fruit, null, "Фрукты")) }
        assertEquals(listOf(listOf("0", "0", catalogueSize.minus(3).times(4).toString())),
                rows("SELECT (SELECT COUNT(*) FROM products_table WHERE group_id = $fruit), (SELECT COUNT(*) FROM eating_table), COUNT(*) FROM contents_table"))
    }
}
