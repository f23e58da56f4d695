/*
 * Maps the running Android API level to the instruction steps shown when guiding the user through
 * four system permissions: accessibility, notification access, all-files storage access and usage
 * access. Each getter switches on Build.VERSION.SDK_INT and covers only levels 29 through 33
 * (Android 10 to 13); on any other level it returns null, so the caller gets no guide for that
 * permission. The view-model getters build an ordered list of string resource IDs and wrap it in a
 * PermissionViewModel tagged with the matching PermissionType, title and description. Nothing is
 * stored, so the getters can be called in any order and give the same result on the same device.
 */
package com.bellarix.combocleaner.stations.translations

import android.os.Build
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.stations.PermissionViewModel

/**
 * A stateless singleton implementing ITranslations; every answer depends only on the API level
 * read at the moment of the call.
 */
object VivoTranslations : ITranslations {
    /*
    region Accessibility
     */
    override fun getAccessibilityNotification(): Int? {
        // Returns one combined string resource that holds all the accessibility steps, for use as
        // a single notification text. Levels 30 to 32 share the same text, while 33 adds a leading
        // step that opens the downloaded-apps list.
        val message = when (Build.VERSION.SDK_INT) {
            29 -> R.string.TapOnComboCleanerTapOnTheComboCleanerToggleTapOnAllow
            30 -> R.string.TapOnComboCleanerTapOnUseComboCleanerTapOnAllow
            31 -> R.string.TapOnComboCleanerTapOnUseComboCleanerTapOnAllow
            32 -> R.string.TapOnComboCleanerTapOnUseComboCleanerTapOnAllow
            33 -> R.string.TapOnDownloadedAppsTapOnComboCleanerTapOnUseComboCleanerToggleTapOnAllow
            else -> null
        }
        return message
    }
    override fun getAccessibilityPermissionViewModel(): PermissionViewModel? {

        // Each level's list is the step-by-step form of the combined text from
        // getAccessibilityNotification, with one resource per step in the order the user performs
        // them. For example, level 33 yields four steps, starting with opening the downloaded
        // apps.
        val messageList : List<Int> = when (Build.VERSION.SDK_INT) {

            29 -> listOf(
                R.string.TapOnComboCleaner,
                R.string.TapOnTheComboCleanerToggle,
                R.string.ConfirmByTappingAllow)

            30 -> listOf(
                R.string.TapOnComboCleaner,
                R.string.TapOnUseComboCleanerToggle,
                R.string.ConfirmByTappingAllow)

            31 -> listOf(
                R.string.TapOnComboCleaner,
                R.string.TapOnUseComboCleanerToggle,
                R.string.ConfirmByTappingAllow)

            32 -> listOf(
                R.string.TapOnComboCleaner,
                R.string.TapOnUseComboCleanerToggle,
                R.string.ConfirmByTappingAllow)

            33 -> listOf(
                R.string.TapOnDownloadedApps,
                R.string.TapOnComboCleaner,
                R.string.TapOnUseComboCleanerToggle,
                R.string.ConfirmByTappingAllow)

            else -> listOf()
        }

        // An empty list means the level is below 29 or above 33. In that case null is returned
        // rather than a view model with no steps.
        if (messageList.isEmpty()) return null

        // Unlike the other three getters, this one also supplies closeAction and a Back label. The
        // unnamed null fills the fifth parameter by position, which Kotlin accepts because every
        // argument before it is in its declared place.
        return PermissionViewModel(
            type = PermissionType.ACCESSIBILITY,
            titleResId = R.string.PermissionAccessibilityTitle,
            descriptionResId = R.string.PermissionAcessibilityDescription,
            steps = messageList,
            null,
            openSettingsAction = { },
            openSettingsTitleResId = R.string.OpenSettings,
            closeAction = { },
            closeTitleResId = R.string.Back
        )
    }
    /*
    end region
     */

    /*
        region Notification
    */
    override fun getNotificationsPermissionViewModel(): PermissionViewModel? {

        val messageList = when (Build.VERSION.SDK_INT) {

            // Level 29 has two steps that end with a tap in a dialog. Levels 30 to 33 instead
            // switch a notification-access toggle and then confirm with Allow, giving three steps.
            29 -> listOf(
                R.string.SelectComboCleaner,
                R.string.InTheOpenedWindowTapOnAllow)

            30 -> listOf(
                R.string.SelectComboCleaner,
                R.string.TapTheAllowNotificationAccessToggle,
                R.string.ConfirmByTappingAllow)

            31 -> listOf(
                R.string.SelectComboCleaner,
                R.string.TapTheAllowNotificationAccessToggle,
                R.string.ConfirmByTappingAllow)

            32 -> listOf(
                R.string.SelectComboCleaner,
                R.string.TapTheAllowNotificationAccessToggle,
                R.string.ConfirmByTappingAllow)

            33 -> listOf(
                R.string.SelectComboCleaner,
                R.string.TapTheAllowNotificationAccessToggle,
                R.string.ConfirmByTappingAllow)

            else -> listOf()
        }

        // The same rule applies as for accessibility: a level outside 29 to 33 gives an empty list
        // and therefore null.
        if (messageList.isEmpty()) return  null

        return PermissionViewModel(
            type = PermissionType.NOTIFICATIONS,
            titleResId = R.string.PermissionNotificationTitle,
            descriptionResId = R.string.PermissionNotificationsDescription,
            steps = messageList,
            null,
            openSettingsAction = { },
            openSettingsTitleResId = R.string.OpenSettings
        )
    }
    /*
    end region
     */

    /*
        region Storage
    */
    override fun getStoragePermissionViewModel(): PermissionViewModel? {

        val messageList = when (Build.VERSION.SDK_INT) {

            // Each level has exactly one step. Level 29 answers a dialog, while 30 and later
            // switch the all-files access toggle.
            29 -> listOf(R.string.InTheOpenedWindowTapOnALLOW)

            30 -> listOf(R.string.TapOnAllowAccessToManageAllFilesToggle)

            31 -> listOf(R.string.TapOnAllowAccessToManageAllFilesToggle)

            32 -> listOf(R.string.TapOnAllowAccessToManageAllFilesToggle)

            33 -> listOf(R.string.TapOnAllowAccessToManageAllFilesToggle)

            else -> listOf()
        }

        if (messageList.isEmpty()) return null

        return PermissionViewModel(
            type = PermissionType.STORAGE,
            titleResId = R.string.PermissionStorageTitle,
            descriptionResId = R.string.PermissionStorageDescription,
            steps = messageList,
            null,
            openSettingsAction = { },
            openSettingsTitleResId = R.string.OpenSettings
        )
    }
    /*
    end region
     */

    /*
      region Usage
    */
    override fun getUsagePermissionViewModel(): PermissionViewModel? {

        val messageList = when (Build.VERSION.SDK_INT) {

            // The usage-access steps are identical at every covered level. Listing each level
            // still matters, because any level outside 29 to 33 falls to the empty list and makes
            // the getter return null.
            29 -> listOf(
                R.string.SelectComboCleaner,
                R.string.TapOnPermitUsageAccessToggle)

            30 -> listOf(
                R.string.SelectComboCleaner,
                R.string.TapOnPermitUsageAccessToggle)

            31 -> listOf(
                R.string.SelectComboCleaner,
                R.string.TapOnPermitUsageAccessToggle)

            32 -> listOf(
                R.string.SelectComboCleaner,
                R.string.TapOnPermitUsageAccessToggle)

            33 -> listOf(
                R.string.SelectComboCleaner,
                R.string.TapOnPermitUsageAccessToggle)

            else -> listOf()
        }

        // A null here tells the caller there is no usage-access guide for this API level.
        if (messageList.isEmpty()) return null

        return PermissionViewModel(
            type = PermissionType.USAGE,
            titleResId = R.string.PermissionUsageTitle,
            descriptionResId = R.string.PermissionUsageDescription,
            steps = messageList,
            null,
            openSettingsAction = { },
            openSettingsTitleResId = R.string.OpenSettings
        )
    }
    /*
    end region
     */
}
