/*
 * Room entity for a food product with calories, an optional group, notes and a deletion flag.
 * Deleting its group cascades to the product, and through the Content and Food foreign keys on to
 * their rows as well.
 */
package ru.ralneren.android.calcmycalories.data

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.ForeignKey
import android.arch.persistence.room.Index
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "products_table",
        foreignKeys = [
            ForeignKey(entity = ProductGroup::class, parentColumns = ["id"], childColumns = ["group_id"], onDelete = ForeignKey.CASCADE)],
        indices = [(Index("group_id"))])

class Product(
        @PrimaryKey(autoGenerate = true)
        var id: Long,

        @ColumnInfo(name = "product_name")
        var name: String?,

        @ColumnInfo(name = "calories_quantity")
        var calories: Double?,

        @ColumnInfo(name = "group_id")
        var groupId: Long?,

        @ColumnInfo(name = "user_notes")
        var notes: String?,

        @ColumnInfo(name = "product_is_deleted")
        var isDeleted: Boolean
)
{
    // Builds an unsaved product with id 0 for Room to assign on insert; a null group leaves
    // groupId null.
    constructor(name: String, calories: Double = 0.0, group: ProductGroup? = null, notes: String? = null) : this(0, null, null, null, null, false) {
        this.name = name
        this.calories = calories
        this.groupId = group?.id
        this.notes = notes
    }
}
