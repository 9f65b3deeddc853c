package ru.ralneren.android.calcmycalories.data

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.PrimaryKey

import java.util.Date

/**
 * Room needs a registered type converter to store the Date columns.
 */
@Entity(tableName = "date_table")
class TheDate (@PrimaryKey(autoGenerate = true)
               var id: Long,
               @ColumnInfo(name = "start_date")
               var start: Date,
               @ColumnInfo(name = "end_date")
               var end: Date
)
