/*
 * Turns a pricing phase's ISO 8601 billingPeriod, such as P1M or P3M, into localized labels. Each
 * function reads the single digit at index 1 and the unit letter at index 2, so periods shorter
 * than three characters give an empty string or false.
 */
package com.bellarix.combocleaner.extensions

import com.android.billingclient.api.ProductDetails
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R

fun ProductDetails.PricingPhase.getPeriodString(): String {
    if (billingPeriod.length < 3) {
        return ""
    }

    // P3M gives "3-" followed by the Months resource.
    return "${billingPeriod[1]}-${getPeriodUnit()}"
}


fun ProductDetails.PricingPhase.getPeriodText(): String {
    if (billingPeriod.length < 3) {
        return ""
    }

    val n = billingPeriod[1]

    return "${n.numToText()} ${getPeriodUnit()}"
}


fun ProductDetails.PricingPhase.isBestValue(): Boolean {
    if (billingPeriod.length < 3) {
        return false
    }

    // Only yearly periods count as best value.
    return billingPeriod[2] == 'Y'
}


fun ProductDetails.PricingPhase.getPeriodUnit(): String {
    if (billingPeriod.length < 3) {
        return ""
    }

    val isOne = billingPeriod[1] == '1'

    // Any unit other than W, M or Y, for example D, yields an empty string.
    return when (billingPeriod[2]) {
        'W' -> DemoApp.getResString(if (isOne) R.string.Week else R.string.Weeks)
        'M' -> DemoApp.getResString(if (isOne) R.string.Month else R.string.Months)
        'Y' -> DemoApp.getResString(if (isOne) R.string.Year else R.string.Years)
        else -> ""
    }
}


/**
 * Only 1 and 3 have spelled-out resources; other digits stay numerals.
 */
private fun Char.numToText(): String {
    return when (this) {
        '1' -> DemoApp.getResString(R.string.One)
        '3' -> DemoApp.getResString(R.string.Three)
        else -> this.toString()
    }
}
