/*
 * Room entity for one nutrient amount of a product, stored as a type code and a quantity; rows are
 * removed along with their product through the cascading foreign key.
 */
package ru.ralneren.android.calcmycalories.data

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.ForeignKey
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey

import ru.ralneren.android.calcmycalories.product.ContentType

@Entity(
        tableName = "contents_table",
        foreignKeys = [
            ForeignKey(entity = Product::class, parentColumns = ["id"], childColumns = ["product_id"], onDelete = ForeignKey.CASCADE)],
        indices = [(Index("product_id"))])
data class Content(
        @PrimaryKey(autoGenerate = true)
        var id : Long,

        @ColumnInfo(name = "product_id")
        var productId: Long?,

        @ColumnInfo(name = "content_type")
        var type: Int?,

        @ColumnInfo(name = "content_quantity")
        var value: Double?

) {
        // Stores the enum ordinal, so reordering ContentType constants changes what saved rows
        // mean; id 0 lets Room generate the key on insert.
        constructor(product : Product, type: ContentType, value: Double?): this(id = 0, productId = null, type = null, value = null ){
                this.productId = product.id
                this.type = type.ordinal
                this.value = value
        }
}
