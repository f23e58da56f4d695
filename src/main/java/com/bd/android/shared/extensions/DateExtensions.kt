/*
 * Calendar extension properties that render date fields for display: a one-letter localized day
 * name, a full US English day name, a 1-based month, and a zero-padded two-digit day and month.
 */
package com.bd.android.shared.extensions

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

val Calendar.dayOfWeekLetter: String
    get() =
        SimpleDateFormat("EEEEE", Locale.getDefault()).format(time).take(1)

val Calendar.fullDayName: String
    get() {
        return this.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.US) ?: ""
    }

val Calendar.month: Int
    get() {
        // Calendar.MONTH is 0-based, so January (0) becomes 1.
        return this.get(Calendar.MONTH) + 1
    }

val Calendar.twoDigitsDay: String
    get() {
        val day = this.get(Calendar.DAY_OF_MONTH)
        return if (day < 10) {
            "0$day"
        } else {
            "$day"
        }
    }

val Calendar.twoDigitsMonth: String
    get() {
        val month = this.month
        // Uses the 1-based month, so September (8 + 1 = 9) becomes "09".
        return if (month < 10) {
            "0$month"
        } else {
            "$month"
        }
    }
