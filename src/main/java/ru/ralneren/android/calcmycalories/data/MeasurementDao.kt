/*
 * Measurement queries returning LiveData, re-run by Room when measurements_table changes; inserts,
 * updates and deletes come from BaseDao.
 */
package ru.ralneren.android.calcmycalories.data

import android.arch.lifecycle.LiveData
import android.arch.persistence.room.Dao
import android.arch.persistence.room.Query

import java.util.Date

@Dao
abstract class MeasurementDao : BaseDao<Measurement> {

    @Query("SELECT * FROM measurements_table ORDER BY measurement_date DESC")
    abstract fun loadAllMeasurements() : LiveData<List<Measurement>>

    @Query("DELETE FROM measurements_table")
    abstract fun deleteAll()

    /**
     * Inclusive date range, oldest first, unlike loadAllMeasurements which lists newest first.
     */
    @Query("SELECT * FROM measurements_table" +
            " WHERE measurement_date BETWEEN :startDate AND :endDate" +
            " ORDER BY measurement_date ASC")
    abstract fun loadMeasurementsForDates(startDate: Date, endDate: Date) : LiveData<List<Measurement>>

    /**
     * type is a MeasurementType ordinal; the nullable result carries null when no row of that type
     * falls in the range.
     */
    @Query("SELECT * FROM measurements_table" +
            " WHERE measurement_date BETWEEN :startDate AND :endDate" +
            " AND measurement_type =:type" +
            " LIMIT 1")
    abstract fun loadValueForDatesWithType(startDate: Date, endDate: Date, type: Int) : LiveData<Measurement?>

    /**
     * Emits null when the id has no row.
     */
    @Query("SELECT * FROM measurements_table WHERE id = :measurementId LIMIT 1")
    abstract fun loadMeasurementWith(measurementId: Long) : LiveData<Measurement?>

}
