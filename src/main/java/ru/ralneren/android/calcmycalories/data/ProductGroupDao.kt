/*
 * Room queries over product_groups_table, returning groups sorted by name without regard to case.
 */
package ru.ralneren.android.calcmycalories.data

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Query

@Dao
abstract class ProductGroupDao : BaseDao<ProductGroup> {
    @Query("DELETE FROM product_groups_table")
    abstract fun deleteAllProductGroups()

    @Query("SELECT * FROM product_groups_table ORDER BY upper(group_name) ASC")
    abstract fun loadAllProductGroups(): LiveData<MutableList<ProductGroup>>

    /**
     * Matching uses equality, so top-level groups whose parent_group_id is null are never
     * returned.
     */
    @Query("SELECT * FROM product_groups_table WHERE parent_group_id = :parentId ORDER BY upper(group_name) ASC")
    abstract fun loadGroupsForParentGroup(parentId: Long): LiveData<MutableList<ProductGroup>>

}
