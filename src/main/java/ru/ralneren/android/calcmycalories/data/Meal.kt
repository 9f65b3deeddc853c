/*
 * Plain holder pairing a meal number with its name.
 */
package ru.ralneren.android.calcmycalories.data

data class Meal(
        var number: Int = 0,
        var name: String = ""
)
