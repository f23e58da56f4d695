package com.bd.android.shared.extensions

import java.text.DecimalFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Compares element by element with ==, so order matters. The size check comes first because zip
 * stops at the shorter list, which would make [1, 2] equal to [1, 2, 3].
 */
fun List<Any>.areEqual(newList: List<Any>): Boolean {
    if (this.size != newList.size) {
        return false
    }
    return this.zip(newList).all { (x, y) ->
        x == y
    }
}

fun List<Any>.areNotEqual(newList: List<Any>): Boolean {
    return !areEqual(newList)
}

/**
 * Finds the position of the first occurrence of any of the specified delimiters within the given text.
 *
 * @param text The string to search within.
 * @param delimiters The list of delimiters to search for.
 * @return A pair containing the minimum position and the delimiter found at that position.
 */
fun String.firsIndexOfBetween(text: String, delimiters: List<String>): Pair<Int, String> {
    // Starts at text.length, so a result of (text.length, "") means no delimiter occurs. On a tie
    // the earlier delimiter in the list wins, because the comparison is strict.
    var minIp = text.length
    var token = ""
    delimiters.forEach { key ->
        val index = text.indexOf(key)
        if ((index != -1) && (index < minIp)) {
            minIp = index
            token = key
        }
    }
    return Pair(minIp, token)
}

fun Locale.getFullLanguage(): String {
    return "${this.language}-${this.country}"
}

/**
 * Grouping uses the default locale's separator, e.g. 1234567 gives "1,234,567" in an English
 * locale.
 */
fun getStringWithSeparators(numberToFormat: Long): String = DecimalFormat("#,###").format(numberToFormat)

fun String?.isNotNullOrEmpty(): Boolean {
    return !(this.isNullOrEmpty())
}

fun String?.isNotTheSame(otherString: String, enableDefaultString: Boolean = false): Boolean {
    // When enableDefaultString is false, a null or empty receiver never counts as different. When
    // true, null vs "a" is different.
    return (if (enableDefaultString) {
        otherString != this
    } else {
        this.isNotNullOrEmpty() && (otherString != this)
    })
}

// Extension function to optInt if key exists
fun JSONObject.optIntIfExists(key: String): Int? {
    return if (has(key)) optInt(key) else null
}

// Extension function to optLong if key exists
fun JSONObject.optLongIfExists(key: String): Long? {
    return if (has(key)) optLong(key) else null
}

// Extension function to optString if key exists
fun JSONObject.optStringIfExists(key: String): String? {
    return if (has(key)) optString(key) else null
}

// Function to handle rounding of a double with specific number of decimal places
fun round(number: Double, scale: Int): Double {
    // pow is 10^scale; a zero or negative scale leaves it at 1 and rounds to a whole number.
    // Example: 1.236 with scale 2 gives 123.6, then 124, then 1.24.
    var pow = 1f.toDouble()
    for (i in 0 until scale) {
        pow *= 10.0
    }
    val tmp = number * pow
    return kotlin.math.round(tmp) / pow
}

// Extension function to calculate sum of long values in an iterable
inline fun <T> Iterable<T>.sumByLong(selector: (T) -> Number): Long {
    var sum = 0L
    for (element in this) {
        // toLong drops any fraction of each value, and an overflowing sum wraps without error.
        sum += selector(element).toLong()
    }
    return sum
}

// Function that returns a JSONArray from list
fun List<String>?.toJSONArray(): JSONArray {
    return JSONArray().apply { this@toJSONArray?.forEach { put(it) } }
}

// Function that returns a List of String from JSONArray, keeping the items read before an error
fun JSONArray?.toListOfStrings(): List<String> {
    val returnList = ArrayList<String>()
    // Stops at the first item getString rejects, keeping the items read before it; a null array
    // gives an empty list.
    try {
        if (this != null) {
            val len = this.length()
            for (i in 0 until len) {
                val item = this.getString(i)
                returnList.add(item)
            }
        }
    } catch (e: JSONException) {
    }
    return returnList
}

// Returns JSONArray from given String
fun String.toSafeJSONArray(): JSONArray {
    // Malformed input gives an empty array, so callers cannot tell "[]" from bad text.
    return try {
        JSONArray(this)
    } catch (e: JSONException) {
        JSONArray()
    }
}

// Returns JSONObject from given String
fun String.toSafeJSONObject(): JSONObject {
    // Malformed input gives an empty object, so callers cannot tell "{}" from bad text.
    return try {
        JSONObject(this)
    } catch (e: JSONException) {
        JSONObject()
    }
}

// Returns a List of String from the JSONArray
@Throws(JSONException::class)
fun JSONArray?.toStringList(): List<String> {
    // Unlike toListOfStrings, a bad item throws here instead of returning a partial list.
    if (this == null) {
        return emptyList()
    }
    val returnList = ArrayList<String>()
    val len = this.length()
    for (i in 0 until len) {
        val item = this.getString(i)
        returnList.add(item)
    }
    return returnList
}
