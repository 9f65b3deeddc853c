/*
 * Room entity for a product group. A group may point to a parent group by id, which lets groups
 * nest.
 */
package ru.ralneren.android.calcmycalories.data

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

@Entity(tableName = "product_groups_table")
class ProductGroup (@PrimaryKey(autoGenerate = true)
                    var id: Long,
                    @ColumnInfo(name = "parent_group_id")
                    var parentId: Long?,
                    @ColumnInfo(name = "group_name")
                    var name: String?
) {
    /**
     * For new groups, id 0 lets Room autogenerate the key on insert. parentId copies the parent's
     * id, so an unsaved parent gives 0.
     */
    constructor(name: String, parent: ProductGroup? = null) : this(
        0,
        null,
        null
    ) {
        this.parentId = parent?.id
        this.name = name
    }

    override fun toString(): String {
        return name ?: ""
    }
}
