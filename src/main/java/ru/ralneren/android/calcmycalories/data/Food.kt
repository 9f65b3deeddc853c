/*
 * Room entity for one eaten portion: product, meal slot, weight and time. Its foreign key deletes
 * portions along with their product, and the second constructor converts a joined Eating row back
 * into an entity for writing.
 */
package ru.ralneren.android.calcmycalories.data

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.ForeignKey
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey

import java.util.Date

@Entity(tableName = "eating_table",
        foreignKeys = [
            ForeignKey(entity = Product::class, parentColumns = ["id"], childColumns = ["product_id"], onDelete = ForeignKey.CASCADE)],
        indices = [(Index("product_id"))] )
class Food(
        @PrimaryKey(autoGenerate = true)
        var id: Long,

        @ColumnInfo(name = "product_id")
        var productId: Long?,

        @ColumnInfo(name = "meal_number")
        var mealNumber: Int?,

        @ColumnInfo(name = "meal_name")
        var mealName: String?,

        @ColumnInfo(name = "food_weight")
        var weight: Double?,

        @ColumnInfo(name = "food_date")
        var date: Date?
) {
    // New portions get id 0 so Room assigns the key on insert; a null date becomes the current
    // moment.
    constructor(product: Product, mealNumber: Int = 0, mealName: String = "", weight: Double = 0.0, date: Date? = null ) : this(id = 0, productId = null, mealNumber = null, mealName = null, weight = null, date = null) {
        this.productId = product.id
        this.mealNumber = mealNumber
        this.mealName = mealName
        this.weight = weight
        this.date = if (date == null) Date() else date
    }

    // Keeps the Eating id, so updating or deleting the result hits the original row; the joined
    // name and calories are dropped.
    constructor(eating: Eating) : this(id = 0, productId = null, mealNumber = null, mealName = null, weight = null, date = null){
        this.id = eating.id
        this.productId = eating.productId
        this.mealNumber = eating.mealNumber
        this.mealName = eating.mealName
        this.weight = eating.weight
        this.date = eating.date
    }

}
