/*
 * Maps integers 0, 1 and 2 to theme modes; fromInt throws for other values.
 */
package com.bellarix.combocleaner.enums

enum class ThemeType(val value: Int) {
    DARK(0),
    LIGHT(1),
    SYSTEM(2);

    companion object {

        fun fromInt(value: Int) = values().first { it.value == value }

    }

}
