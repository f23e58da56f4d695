/*
 * Supplies the same four permission guides as VivoTranslations, but only for API level 28 (Android
 * 9); on any other level every getter returns null. Each getter picks a list of string resource
 * IDs for the current Build.VERSION.SDK_INT. When that list is not empty, the getter wraps it in a
 * PermissionViewModel that carries the permission type, title and description. The object holds no
 * state, so calls may come in any order.
 */
package com.bellarix.combocleaner.stations.translations

import android.os.Build
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.stations.PermissionViewModel

object XiaomiTranslations : ITranslations {
    /*
    region Accessibility
     */
    override fun getAccessibilityNotification(): Int? {
        // Returns the accessibility steps as one combined string for notification text. At level
        // 28 this text ends with an OK tap, matching the last step in
        // getAccessibilityPermissionViewModel.
        val message = when (Build.VERSION.SDK_INT) {
            28 ->
                R.string.TapOnComboCleanerTapOnTheAccessibilityToggleTapOnOK
            else -> null
        }
        return message
    }

    override fun getAccessibilityPermissionViewModel(): PermissionViewModel? {

        val messageList = when (Build.VERSION.SDK_INT) {

            // The last step confirms with OK, where VivoTranslations uses Allow.
            28 -> listOf(
                R.string.TapOnComboCleaner,
                R.string.TapOnAccessibilityToggle,
                R.string.ConfirmByTappingOK)

            else -> listOf()
        }

        // For any level but 28 the list is empty and null is returned, so callers must handle a
        // missing guide on every other device version.
        if (messageList.isEmpty()) return null

        // Only this getter adds closeAction with a Back label. The unnamed null is the fifth
        // argument, passed by position.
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

            // Level 28 has just two steps: select the app, then confirm with Allow. There is no
            // separate toggle step like the one VivoTranslations uses from level 30 onward.
            28 -> listOf(
                R.string.SelectComboCleaner,
                R.string.ConfirmByTappingAllow)

            else -> listOf()
        }

        // The same null-on-empty rule holds here, so only level 28 gets a notification guide.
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

            // This is the same opened-window dialog text as level 29 in VivoTranslations.
            28 -> listOf(R.string.InTheOpenedWindowTapOnALLOW)

            else -> listOf()
        }

        // The single dialog step exists only at level 28; on every other level the getter returns
        // null.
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

            // These are the same two usage-access steps that VivoTranslations gives at each level
            // it covers.
            28 -> listOf(
                R.string.SelectComboCleaner,
                R.string.TapOnPermitUsageAccessToggle)

            else -> listOf()
        }

        // On any level other than 28 there is no usage guide, and the getter returns null.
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
