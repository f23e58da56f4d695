package com.bellarix.combocleaner.enums

import r7.k_2

fun UsageInterval.getRange(): k_2 {
    val currTime = System.currentTimeMillis()
    return if (this == UsageInterval.DAY) {
        // A day is 86,400,000 ms; a week, 604,800,000, still fits in Int.
        k_2(currTime - 86400 * 1000, currTime)
    } else if (this == UsageInterval.WEEK) {
        k_2(currTime - 7 * 86400 * 1000, currTime)
    } else {
        k_2(currTime - 7 * 86400 * 1000,  currTime)
    }
}
