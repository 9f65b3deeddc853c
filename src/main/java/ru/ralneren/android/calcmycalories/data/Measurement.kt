/*
 * Room entity for one measurement record: a type code, a main value, an optional second value,
 * free text and a time.
 */
package ru.ralneren.android.calcmycalories.data

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

import java.util.Date

import ru.ralneren.android.calcmycalories.measurement.MeasurementType

@Entity(tableName = "measurements_table")
class Measurement(
        @PrimaryKey(autoGenerate = true)
        var id: Long,

        @ColumnInfo(name = "measurement_type")
        var type: Int?,

        @ColumnInfo(name = "main_value")
        var value: Double?,

        @ColumnInfo(name = "additional_value")
        var subValue: Double?,

        @ColumnInfo(name = "measurement_date")
        var date: Date?,

        @ColumnInfo(name = "user_text")
        var text: String?
) {

    /**
     * Stores the ordinal of MeasurementType, which MeasurementDao filters on, so enum order must
     * stay fixed; id 0 lets Room generate the key and a null date becomes now.
     */
    constructor(type : MeasurementType, value: Double? = null, subValue: Double? = null, text: String? = null, date: Date? = null): this(0, null, null, null, null, null){
        this.type = type.ordinal
        this.value = value
        this.subValue = subValue
        this.text = text
        this.date = if (date == null) Date() else date
    }

}
