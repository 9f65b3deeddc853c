/*
 * Queries over eaten portions, either as bare Food rows or joined with products_table into Eating
 * rows that carry name and calories; Room re-runs LiveData queries when their tables change.
 */
package ru.ralneren.android.calcmycalories.data

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Query

import java.util.Date

@Dao
interface FoodDao : BaseDao<Food> {

    @Query("SELECT * FROM eating_table ORDER BY food_date ASC")
    fun loadAllFoods(): LiveData<List<Food>>

    /**
     * The comma join with an equality WHERE keeps only portions whose product row exists; id is
     * qualified because both tables have one.
     */
    @Query("SELECT eating_table.id, product_id, meal_number, meal_name, food_weight, food_date, product_name, calories_quantity" +
            " FROM eating_table, products_table WHERE products_table.id == eating_table.product_id" +
            " ORDER BY food_date ASC")
    fun loadAllEatings() : LiveData<List<Eating>>

    @Query("DELETE FROM eating_table")
    fun deleteAll()

    /**
     * BETWEEN includes both bounds; rows sort by meal slot, then by time within it.
     */
    @Query("SELECT eating_table.* FROM eating_table" +
            " WHERE food_date BETWEEN :startDate AND :endDate" +
            " ORDER BY meal_number ASC, food_date ASC")
    fun loadFoodsForDates(startDate: Date, endDate: Date) : LiveData<List<Food>>

    @Query("SELECT eating_table.*, product_name, calories_quantity " +
            " FROM eating_table INNER JOIN products_table ON products_table.id =product_id" +
            " WHERE food_date BETWEEN :startDate AND :endDate" +
            " ORDER BY meal_number ASC, food_date ASC")
    fun loadEatingsForDates(startDate: Date, endDate: Date) : LiveData<List<Eating>>

    /**
     * The subquery reduces the range to one row per product with its latest eating time, newest
     * first; the join then takes product columns, aliasing product_id as id to fit Product, and
     * returns at most totalCount products.
     */
    @Query("SELECT product_id as id , product_name, calories_quantity, group_id, user_notes, product_is_deleted" +
            " FROM (SELECT product_id, MAX(food_date) as food_date" +
            " FROM eating_table" +
            " WHERE food_date BETWEEN :startDate AND :endDate" +
            " GROUP BY product_id ORDER BY food_date DESC)" +
            " INNER JOIN products_table ON product_id = products_table.id" +
            " LIMIT :totalCount")
    fun loadProductsForDates(startDate: Date, endDate: Date, totalCount: Int) : LiveData<List<Product>>

    @Query("SELECT * FROM eating_table WHERE id = :foodId LIMIT 1")
    fun loadFoodWith(foodId: Long) : LiveData<Food>

    /**
     * Returns a plain value, not LiveData, so Room runs it on the calling thread; it gives the
     * weight of the product's most recent portion.
     */
    @Query("SELECT food_weight FROM eating_table WHERE product_id = :productId ORDER BY food_date DESC LIMIT 1")
    fun getLastWeightForProduct(productId: Long) : Double
}
