/*
 * Gives each booster tab a numeric value and string resource IDs for its title and description.
 * Stored numbers turn back into tabs through fromInt, and the tab then supplies its text resources
 * through titleMap or descriptionResId.
 */
package com.bellarix.combocleaner.enums

import com.bellarix.combocleaner.R

/**
 * The numbers 0 to 3 follow declaration order, but lookups go through value, not ordinal.
 */
enum class BoosterTabs(val value: Int) {
    NOTIFICATIONS(0),
    BATTERY_DRAINER(1),
    NETWORK_USAGE(2),
    TIMES_OPENED(3);


    companion object {
        val titleMap = mapOf(
            NOTIFICATIONS to R.string.BoosterTabNotifications,
            BATTERY_DRAINER to R.string.BoosterTabBattery,
            NETWORK_USAGE to R.string.BoosterTabNetwork,
            TIMES_OPENED to R.string.BoosterTabTimesOpened
        )
        private val descriptionMap = mapOf(
            NOTIFICATIONS to R.string.BoosterTabNotificationsDescription,
            BATTERY_DRAINER to R.string.BoosterTabBatteryDescription,
            NETWORK_USAGE to R.string.BoosterTabNetworkDescription,
            TIMES_OPENED to R.string.BoosterTabTimesOpenedDescription
        )
        fun getDescriptionMap(): Map<BoosterTabs, Int> {
            return descriptionMap
        }
        fun fromInt(value: Int): BoosterTabs {
            // Throws NoSuchElementException when no tab has the value, for example fromInt(4).
            return values().first { it.value == value }
        }
    }

    val descriptionResId: Int get() {
        // All four tabs have an entry in descriptionMap, so -1 can only appear if a new constant
        // is added without one.
        return descriptionMap[this] ?: -1 // Return -1 if not found
    }

}
