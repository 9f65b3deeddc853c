/*
 * Plain row holder, not a table, for the joins in FoodDao: eating_table columns plus the product's
 * name and calories, matched to the query's column names through ColumnInfo. Food(eating) turns it
 * back into an entity that can be written.
 */
package ru.ralneren.android.calcmycalories.data

import android.arch.persistence.room.ColumnInfo

import java.util.Date

class Eating (
        @ColumnInfo(name = "id")
        var id : Long,

        @ColumnInfo(name = "product_id")
        var productId: Long?,

        @ColumnInfo(name = "meal_number")
        var mealNumber : Int?,

        @ColumnInfo(name = "meal_name")
        var mealName : String?,

        @ColumnInfo(name = "food_weight")
        var weight: Double?,

        @ColumnInfo(name = "food_date")
        var date: Date?,

        @ColumnInfo(name = "product_name")
        var name: String?,

        @ColumnInfo(name = "calories_quantity")
        var calories: Double?
)
