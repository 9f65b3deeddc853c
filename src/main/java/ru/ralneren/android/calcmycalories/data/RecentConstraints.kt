/*
 * Mutable data holder pairing a date range with a total count.
 */
package ru.ralneren.android.calcmycalories.data

import java.util.Date

data class RecentConstraints(var startDate: Date, var endDate: Date, var totalCount: Int)
