/*
 * Formats a duration as whole years and months, using unit words looked up through
 * DemoApp.getResString.
 */
package com.bellarix.combocleaner.extensions

import com.bellarix.combocleaner.Constants
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import kotlin.time.Duration
import kotlin.time.DurationUnit

fun Duration.toPhotosAgeString(): String {

    val totalDays = this.toLong(DurationUnit.DAYS)
    // Years count as 365 days, and months as 30-day blocks of the remainder. For example, 400 days
    // gives 1 year with 35 days left, so 1 month.
    val years = totalDays / 365
    val days = totalDays.mod(365)
    val months = days / 30

    var str = ""
    if (years == 1L) {
        str += "1 ${DemoApp.getResString(R.string.Year)}"
    } else if (years > 1) {
        str += "$years ${DemoApp.getResString(R.string.Years)}"
    }

    if (str != "") {
        str += " "
    }

    if (months == 1)
        str += "1 ${DemoApp.getResString(R.string.Month)}"
    else if (months > 1)
        str += "$months ${DemoApp.getResString(R.string.Months)}"

    // Under 30 days the result would be empty. Debug builds show the raw day count instead, which
    // equals totalDays here because years is 0.
    if (Constants.isDebug && (months == 0 && years == 0L)) {
        str = days.toString() + " Days(debugOnly)"
    }

    return str
}
