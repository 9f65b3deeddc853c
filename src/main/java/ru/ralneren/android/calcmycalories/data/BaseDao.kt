/*
 * Generic Room insert, update and delete calls; each DAO here binds T to one entity table.
 */
package ru.ralneren.android.calcmycalories.data

import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.OnConflictStrategy
import android.arch.persistence.room.Update

interface BaseDao<in T> {
    /**
     * REPLACE deletes any row with a clashing key before inserting, and the result is the new row
     * id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(obj: T): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(obj: List<T>): List<Long>

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(vararg obj: T)

    @Update(onConflict = OnConflictStrategy.REPLACE)
    fun update(obj: List<T>)

    @Delete
    fun delete(vararg obj: T)

    @Delete
    fun delete(obj: List<T>)
}
