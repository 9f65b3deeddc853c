/*
 * Provides date helpers based on Calendar in the default time zone and locale, date and time
 * formatting for display, and arithmetic on calories that are given per 100 units of weight.
 */
package ru.ralneren.android.calcmycalories

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.text.dropLast

/**
 * Only the year and the day of year are kept. clear() wipes the hours, minutes, seconds and
 * milliseconds, so the result is local midnight of the same day.
 */
fun Date.startOfDay(): Date {
    val calnedar = Calendar.getInstance()
    calnedar.time = this
    val yearOfDate = calnedar.get(Calendar.YEAR)
    val dayOfYear = calnedar.get(Calendar.DAY_OF_YEAR)

    calnedar.clear()
    calnedar.set(Calendar.YEAR, yearOfDate)
    calnedar.set(Calendar.DAY_OF_YEAR, dayOfYear)
    return calnedar.time
}

fun Date.endOfDay(): Date {
    // The next day's midnight less 1 ms gives the last millisecond of that day, even on a 23- or
    // 25-hour day.
    return Date(this.dayAfter(1).time - 1)
}

fun Date.dayBefore(count: Int): Date = this.dayAfter(-count)

/**
 * Normalizes to midnight first, so dayAfter(1) of 15:30 on one day gives 00:00 of the next day. A
 * negative count goes backward, which is how dayBefore works.
 */
fun Date.dayAfter(count: Int): Date = Calendar.getInstance().apply { time = this@dayAfter.startOfDay(); add(Calendar.DAY_OF_YEAR, count) }.time

fun Date.isSameDay(date2: Date?): Boolean {
    if (date2 == null) return false

    val leftCalendar = Calendar.getInstance()
    leftCalendar.time = this
    val rightCalendar = Calendar.getInstance()
    rightCalendar.time = date2

    return leftCalendar.get(Calendar.YEAR) == rightCalendar.get(Calendar.YEAR)
            && leftCalendar.get(Calendar.DAY_OF_YEAR) == rightCalendar.get(Calendar.DAY_OF_YEAR)
}

/**
 * Keeps this date's day and copies the reference's time of day: a reference at 08:15 on another
 * day moves this date to 08:15 on its own day. The receiver is mutated in place.
 */
fun Date.setTimeFromDate(reference: Date) {
    val timeWithoutDay = reference.time - reference.startOfDay().time
    this.time = this.startOfDay().time + timeWithoutDay
}

fun Date.dayOfWeekString():String {
    return SimpleDateFormat("EEEE", Locale.getDefault()).format(this)
}

fun Date.shortDateString():String {
    return DateFormat.getDateInstance(DateFormat.SHORT).format(this)
}

fun Date.mediumDateString():String {
    return DateFormat.getDateInstance(DateFormat.MEDIUM).format(this)
}

fun Date.longDateString():String {
    return DateFormat.getDateInstance(DateFormat.LONG).format(this)
}

fun Date.fullDateString():String {
    return DateFormat.getDateInstance(DateFormat.FULL).format(this)
}

fun Date.shortTimeString():String {
    return SimpleDateFormat("HH:mm", Locale.getDefault()).format(this)
}

fun Double.rounded() : Int {
    // rint rounds halves to the even neighbour, so 2.5 gives 2 and 3.5 gives 4.
    return Math.rint(this).toInt()
}

fun Double?.toStringOrNull(): String? {
    if (this == null) {
        return null
    }
    val str = this.toString()
    // Drops a trailing .0, so 100.0 becomes "100" while 12.5 stays "12.5".
    return if (str.endsWith(".0")) str.dropLast(2) else str
}

fun strFrom(value: Double?): String {

    val roundValue = value?.rounded() ?: 0

    return roundValue.toString()
}

fun caloriesFromWeight(weight: Double?, productCalories: Double?): Double {
    if (weight == null || productCalories == null) {
        return 0.0
    }
    // For example, a weight of 150 with 200 per 100 gives 300.0.
    return weight * productCalories / 100.0
}

fun weightFromCalories(calories: Double?, productCalories: Double?): Double {
    // Zero productCalories returns 0.0 instead of dividing by zero. Otherwise 300 calories at 200
    // per 100 gives 150.0.
    if (calories == null || productCalories == null || productCalories == 0.0) {
        return 0.0
    }
    return (calories / productCalories) * 100.0
}
