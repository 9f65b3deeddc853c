/*
 * Reads and clears content rows as LiveData, which Room refreshes whenever contents_table changes;
 * writes come from BaseDao.
 */
package ru.ralneren.android.calcmycalories.data

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Query

@Dao
abstract class ContentDao : BaseDao<Content> {

    @Query( "SELECT * FROM contents_table ORDER BY product_id ASC, content_type ASC")
    abstract fun loadAllContents(): LiveData<List<Content>>

    @Query ("DELETE FROM contents_table")
    abstract fun deleteAll()

    /**
     * Rows come back ordered by type ordinal, matching the declaration order of ContentType.
     */
    @Query("SELECT * FROM contents_table WHERE product_id = :productId ORDER BY content_type ASC")
    abstract fun loadContentsForProduct(productId: Int) : LiveData<List<Content>>
}
