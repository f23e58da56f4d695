package com.bellarix.combocleaner.stations.translations

import com.bellarix.combocleaner.stations.PermissionViewModel

/**
 * A string resource id.
 */
typealias MValueId = Int

/**
 * Brand-specific permission texts; null means "no text for this device", so TranslationsStation
 * falls back to BaseTranslations.
 */
interface ITranslations {
    fun getAccessibilityNotification(): MValueId?

    fun getAccessibilityPermissionViewModel(): PermissionViewModel?

    fun getNotificationsPermissionViewModel(): PermissionViewModel?

    fun getStoragePermissionViewModel(): PermissionViewModel?

    fun getUsagePermissionViewModel(): PermissionViewModel?
}
