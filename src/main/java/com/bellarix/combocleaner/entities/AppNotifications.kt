/*
 * Holds per-app notification counts and a disabled flag, filled by CursorConverter.
 */
package com.bellarix.combocleaner.entities

class AppNotifications {
    var id: Long = 0
    var notificationsCount: Long = 0
    var stoppedNotificationsCount: Long = 0
    var packageName = ""
    var name = ""
    var disabled = false
}
