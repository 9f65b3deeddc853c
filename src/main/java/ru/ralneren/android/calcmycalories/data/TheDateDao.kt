/*
 * Room queries over date_table, extending BaseDao.
 */
package ru.ralneren.android.calcmycalories.data

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Query

@Dao
abstract class TheDateDao : BaseDao<TheDate> {
    @Query("DELETE FROM date_table")
    abstract fun deleteAllDates()

    /**
     * Returns every row with no ORDER BY, so row order is not guaranteed.
     */
    @Query("SELECT * FROM date_table")
    abstract fun loadAllDates(): LiveData<MutableList<TheDate>?>

}
