/*
 * Converts org.json objects into plain Kotlin maps, recursing through nested objects and arrays.
 */
package com.bellarix.combocleaner.extensions

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal fun <T> Map<String, Any>.getVal(key: String, res: T): T {
    return if (this.containsKey(key)) {

        return (if (this[key] != null) {

            TODO()

        } else {
            res
        }) as T
    } else {
        res
    }
}


@Throws(JSONException::class)
fun JSONObject.toMap(): Map<String, Any?> = keys().asSequence().associateWith {
    var value = this.get(it)

    // An array is rebuilt as an object keyed "0", "1", and so on, so the same conversion handles
    // its elements; its values then become a List.
    if (value is JSONArray) {
        val arrayVals = 0.until(value.length()).associate { index ->
            index.toString() to value.get(index)
        }
        value = arrayVals.let(::JSONObject).toMap().values.toList()
    } else if (value is JSONObject) {
        value = value.toMap()
    } else if (value == JSONObject.NULL) {
        // JSONObject.NULL becomes Kotlin null.
        value = null
    }

    return@associateWith value
}
