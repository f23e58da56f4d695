/*
 * Action that saves the given AppNotifications through the app's database handler, and does
 * nothing when dbHandler returns null.
 */
package com.bellarix.combocleaner.stations

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.entities.AppNotifications

internal class BoosterStationSaveNotificationAction(
    private val notifications: AppNotifications,
) : () -> Unit {
    override fun invoke() {
        DemoApp.dbHandler()?.save(notifications)
    }
}
