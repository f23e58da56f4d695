/*
 * Formats numbers for display. Counts and byte sizes are scaled by powers of 1000 (or a chosen
 * base) into a number string plus a unit suffix. Epoch milliseconds become localized dates, and
 * millisecond durations become clock text.
 */
package com.bellarix.combocleaner.extensions

import java.text.DateFormat
import java.util.Locale

fun Long.toNicePair(): Pair<String, String> {
    var d = this.toDouble()

    var p = 0
    val PRFX = arrayOf("", " K", " M", " G", " T", " P", " E")

    // The loop divides only while the value exceeds 1000, so exactly 1000 stays unscaled.
    // 1,234,567 ends as 1.234567 with p = 2, the M suffix.
    while (d > 1000) {
        d /= 1000; p++
    }

    when {
        // Unscaled values get 0 digits. Scaled values get 2 digits up to 9, 1 up to 99, and 0
        // above that.
        p == 0 -> return Pair(d.format(0), PRFX[p])
        d > 99 -> return Pair(d.format(0), PRFX[p])
        d > 9 -> return Pair(d.format(1), PRFX[p])
        else -> return Pair(d.format(2), PRFX[p])
    }
}


@JvmOverloads
fun Long.toBytesPair(base: Int = 1000): Pair<String, String> {
    var d = this.toDouble()

    var p = 0
    val PREFIX = arrayOf(" B", " KB", " MB", " GB", " TB", " PB", " EB")

    while (d > base) {
        d /= base; p++
    }

    when {
        // Bytes and kilobytes get no decimals. For example, 1,500,000 with base 1000 becomes 1.5
        // with p = 2 (MB) and takes the two-digit branch.
        p <= 1 -> return Pair(d.format(0), PREFIX[p])
        d > 99 -> return Pair(d.format(0), PREFIX[p])
        d > 9 -> return Pair(d.format(1), PREFIX[p])
        else -> return Pair(d.format(2), PREFIX[p])
    }
}


@JvmOverloads
fun Long.toBytesString(base: Int = 1000): String {
    var d = this.toDouble()

    var p = 0
    val PREFIX = arrayOf(" B", " KB", " MB", " GB", " TB", " PB", " EB")

    while (d > base) {
        d /= base; p++
    }

    when {
        p <= 1 -> return "${d.format(0)}${PREFIX[p]}"
        d > 99 -> return "${d.format(0)}${PREFIX[p]}"
        d > 9 -> return "${d.format(1)}${PREFIX[p]}"

        else -> {
            // toBytesPair repeats the same scaling and lands in its own two-digit branch, so the
            // text matches.
            val value: Pair<String, String> = this.toBytesPair(base)
            return "${value.first}${value.second}"
        }
    }
}


/**
 * The receiver is read as epoch milliseconds and formatted as a date only, in the default locale.
 */
fun Long.toDate(style: Int = DateFormat.MEDIUM): String {
    val dateFormat: DateFormat = DateFormat.getDateInstance(
        style,
        Locale.getDefault(),
    )

    return dateFormat.format(this)
}

fun Long.toTimeString(): String {
    val tot_sec = this / 1000
    val seconds = (tot_sec % 60).toString().padStart(2, '0')
    val minutes = (tot_sec / 60 % 60).toString().padStart(2, '0')
    val hours = (tot_sec / 60 / 60 % 24).toString().padStart(2, '0')

    // Hours wrap at 24 and appear only when nonzero. 3,723,000 ms gives 01:02:03, while exactly
    // one day gives 00:00.
    return if ((tot_sec / 60 / 60 % 24) > 0) "$hours:$minutes:$seconds" else "$minutes:$seconds"
}
