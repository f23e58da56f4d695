/*
 * Mutable pair of a domain and an enabled flag, defaulting to empty and false.
 */
package com.bellarix.combocleaner.stations

class BrowserNotification(
    var domain: String = "",
    var enabled: Boolean = false,
)
