package com.bd.android.shared.extensions

import android.net.Uri
import android.text.Spannable
import android.text.TextPaint
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import java.text.DateFormat
import java.text.NumberFormat
import java.util.Date
import java.util.NoSuchElementException
import org.joda.time.DateTime
import org.joda.time.DateTimeZone

object Extensions {
    fun Int.toFormattedString(): String {
        return NumberFormat.getInstance().format(this)
    }

    fun Long.toFormattedString(): String {
        return NumberFormat.getInstance().format(this)
    }

    fun Date.toFormattedString(): String {
        return DateFormat.getDateInstance().format(this)
    }

    private val UTC: DateTimeZone
        get() {
            return DateTimeZone.UTC
        }

    // Replaces the contents of the list with the given list
    fun <T> MutableList<T>.addNew(newList: List<T>) {
        // newList must not be this same list, because clear() would empty it before addAll.
        clear()
        addAll(newList)
    }

    // Applies the block only if "test" is true
    fun <T> T.applyIf(test: Boolean, block: T.() -> Unit) = apply {
        if (test) {
            this.block()
        }
    }

    // Gets the value for the key, or throws if it is missing
    fun <K, V: Any> Map<K, V?>.getOrThrow(key: K): V = this.get(key) ?: throw NoSuchElementException("Key $key not found in map")

    // Extension function to get the default time zone offset at the current time
    fun DateTime.getTimeZoneOffset(): Int {
        // The receiver is ignored; the offset is taken at the current moment in the default zone,
        // in milliseconds.
        return DateTimeZone.getDefault().getOffset(DateTime.now().millis)
    }

    // Extension function to get the UTC midnight time adjusted with time zone offset
    fun DateTime.getUtcMidnightTime(): DateTime {
        // The result keeps the local calendar date but sits at 00:00 in the UTC zone.
        return getUtcTime().withTimeAtStartOfDay()
    }

    // Extension function to get the UTC start of the current week, based on the local timezone
    fun DateTime.getUtcStartOfWeekTime(): DateTime {
        // In Joda day 1 is Monday, so this gives the Monday of the local week at 00:00 UTC.
        return getUtcMidnightTime().withDayOfWeek(1).withTimeAtStartOfDay()
    }

    // Extension function to get the current UTC time adjusted with time zone offset
    fun DateTime.getUtcTime(): DateTime {
        // Shifts UTC now by the local offset, so the fields show local wall-clock time while the
        // zone stays UTC. Example: 23:30 in UTC+2 becomes 23:30 UTC, not 21:30.
        return DateTime.now(UTC).plusMillis(getTimeZoneOffset())
    }

    // Parses the string as an Int, returning the default if it is not valid
    fun String.toSafeInt(default: Int = 0): Int {
        return try {
            // Overflow, blank text and surrounding spaces all return the default.
            Integer.parseInt(this)
        } catch (e: NumberFormatException) {
            default
        }
    }

    // Checks is a collection is not empty
    fun <T> Collection<T>?.notEmpty(): Boolean {
        return this != null && this.isNotEmpty()
    }

    // Executes a block only if a value is not null
    inline fun <T, R> withNotNull(value: T?, block: T.() -> R) = value?.let(block)

    // Remove all underline of hyperlinks
    fun Spannable.removeAllUrlSpanUnderline() {
        // Every call adds a new span over each link's range; earlier spans are not removed.
        getSpans(0, length, URLSpan::class.java).forEach { urlSpan ->
            object : UnderlineSpan() {
                override fun updateDrawState(tp: TextPaint) = with(tp) {
                    isUnderlineText = false
                }
            }.also { noUnderlineSpan ->
                setSpan(noUnderlineSpan, getSpanStart(urlSpan), getSpanEnd(urlSpan), 0)
            }
        }
    }


    // Extension function to handle rounding of a double with specific number of decimal places
    fun Double.round(decimals: Int): Double {
        var multiplier = 1.0
        // A negative decimals value leaves the multiplier at 1, so the result is a whole number.
        repeat(decimals) { multiplier *= 10 }
        return kotlin.math.round(this * multiplier) / multiplier
    }

    // Converts to Uri
    fun String.toUri(): Uri {
        return Uri.parse(this)
    }
}
