/*
 * Turns a usage interval into a window of epoch milliseconds that ends at the current time.
 */
package com.bellarix.combocleaner.enums

fun UsageInterval.getRange(): LongRange {
    val currTime = System.currentTimeMillis()
    return if (this == UsageInterval.DAY) {
        // 86400 * 1000 is one day in milliseconds (86,400,000). The seven-day product,
        // 604,800,000, still fits in an Int before it becomes a Long.
        LongRange(currTime - 86400 * 1000, currTime)
    } else if (this == UsageInterval.WEEK) {
        LongRange(currTime - 7 * 86400 * 1000, currTime)
    } else {
        LongRange(currTime - 7 * 86400 * 1000,  currTime)
    }
}
