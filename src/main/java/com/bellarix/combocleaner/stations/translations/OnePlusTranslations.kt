/*
 * Chooses, by the exact Android API level in Build.VERSION.SDK_INT, the string resource IDs for
 * step-by-step guides to granting accessibility, notification, storage and usage permissions, plus
 * one combined accessibility hint. Each getter matches the level in a when expression and returns
 * null for any level that has no branch. Otherwise it wraps the steps, together with a fixed
 * title, description and "Open settings" label, in a PermissionViewModel. The object keeps no
 * state, so the getters can be called in any order, and each call reads the API level again.
 */
package com.bellarix.combocleaner.stations.translations

import android.os.Build
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.stations.PermissionViewModel

object OnePlusTranslations : ITranslations {
    /**
     * Returns one string ID that covers the whole accessibility sequence, but only for API 28, 29
     * and 30. On API 33 this returns null even though getAccessibilityPermissionViewModel returns
     * a guide for that level.
     */
    override fun getAccessibilityNotification(): MValueId? =
        when (Build.VERSION.SDK_INT) {
            28 -> R.string.TapOnComboCleanerTapOnUseServiceTapOnAllow
            29 -> R.string.TapOnComboCleanerTapOnUseServiceTapOnALLOW
            30 -> R.string.TapOnComboCleanerTapOnUseComboCleanerTapOnALLOW
            else -> null
        }

    /**
     * Builds the accessibility guide from three step IDs for API 28, 29, 30 or 33. Any other
     * level, for example 31 or 32, falls to the empty list and gives null. This is the only
     * builder in this object that also sets closeAction and closeTitleResId.
     */
    override fun getAccessibilityPermissionViewModel(): PermissionViewModel? {
            val titleId = R.string.PermissionAccessibilityTitle
            val descriptionId = R.string.PermissionAcessibilityDescription
            val messages =
                when (Build.VERSION.SDK_INT) {
                    // API 28 differs from 29 only in the confirmation string of the third step,
                    // and the 29 and 30 lists are identical. A change to one of those two may need
                    // the same change in the other.
                    28 -> listOf(
                        R.string.TapOnComboCleaner,
                        R.string.TapOnUseServiceToggle,
                        R.string.ConfirmByTappingOK
                    )
                    29 -> listOf(
                        R.string.TapOnComboCleaner,
                        R.string.TapOnUseServiceToggle,
                        R.string.ConfirmByTappingALLOW
                    )
                    30 -> listOf(
                        R.string.TapOnComboCleaner,
                        R.string.TapOnUseServiceToggle,
                        R.string.ConfirmByTappingALLOW
                    )
                    // On API 33 the second step is a different toggle string and the confirmation
                    // uses another casing.
                    33 -> listOf(
                        R.string.TapOnComboCleaner,
                        R.string.TapOnTheComboCleanerToggle,
                        R.string.ConfirmByTappingAllow
                    )
                    else -> emptyList()
                }
            // The empty list from the else branch is the only sign of an unsupported level.
            // Returning null here means a guide with zero steps is never built.
            if (messages.isEmpty()) return null

            // Only the steps depend on the API level. The title, description and button labels are
            // the same on every supported level.
            return PermissionViewModel(
                type = PermissionType.ACCESSIBILITY,
                titleResId = titleId,
                descriptionResId = descriptionId,
                steps = messages,
                instructionResId = null,
                openSettingsAction = {},
                openSettingsTitleResId = R.string.OpenSettings,
                closeAction = {},
                closeTitleResId = R.string.Back
            )
        }

    /**
     * Notification guide: API 28 and 29 give two steps, API 30 and 33 give three, and any other
     * level returns null.
     */
    override fun getNotificationsPermissionViewModel(): PermissionViewModel? {
            val titleId = R.string.PermissionNotificationTitle
            val descriptionId = R.string.PermissionNotificationsDescription
            // The explicit List<MValueId> type lets the branch lists and emptyList() infer that
            // same element type.
            val messages: List<MValueId> =
                when (Build.VERSION.SDK_INT) {
                    28 -> listOf(
                        R.string.SelectComboCleaner,
                        R.string.InTheOpenedWindowTapOnALLOW
                    )
                    29 -> listOf(
                        R.string.SelectComboCleaner,
                        R.string.InTheOpenedWindowTapOnALLOW
                    )
                    30 -> listOf(
                        R.string.SelectComboCleaner,
                        R.string.TapTheAllowNotificationAccessToggle,
                        R.string.ConfirmByTappingAllow
                    )
                    33 -> listOf(
                        R.string.SelectComboCleaner,
                        R.string.TapTheAllowNotificationAccessToggle,
                        R.string.ConfirmByTappingAllow
                    )
                    else -> emptyList()
                }
            if (messages.isEmpty()) return null

            // closeAction and closeTitleResId are not passed, so PermissionViewModel's default
            // values apply. The storage and usage builders below do the same.
            return PermissionViewModel(
                type = PermissionType.NOTIFICATIONS,
                titleResId = titleId,
                descriptionResId = descriptionId,
                steps = messages,
                instructionResId = null,
                openSettingsAction = {},
                openSettingsTitleResId = R.string.OpenSettings
            )
        }

    /**
     * Storage guide with one step per level: API 28 and 29 share one string, API 30 and 33 share
     * another, and other levels give null.
     */
    override fun getStoragePermissionViewModel(): PermissionViewModel? {
            val titleId = R.string.PermissionStorageTitle
            val descriptionId = R.string.PermissionStorageDescription
            val messages =
                when (Build.VERSION.SDK_INT) {
                    28 -> listOf(
                        R.string.InTheOpenedWindowTapOnALLOW,
                    )
                    29 -> listOf(
                        R.string.InTheOpenedWindowTapOnALLOW,
                    )
                    30 -> listOf(
                        R.string.TapOnAllowAccessToManageAllFilesToggle,
                    )
                    33 -> listOf(
                        R.string.TapOnAllowAccessToManageAllFilesToggle,
                    )
                    else -> emptyList()
                }
            if (messages.isEmpty()) return null

            return PermissionViewModel(
                type = PermissionType.STORAGE,
                titleResId = titleId,
                descriptionResId = descriptionId,
                steps = messages,
                instructionResId = null,
                openSettingsAction = {},
                openSettingsTitleResId = R.string.OpenSettings
            )
        }

    /**
     * Usage guide: all four supported levels return the same two steps. The when therefore only
     * decides between that list and null; for example, API 31 gives null.
     */
    override fun getUsagePermissionViewModel(): PermissionViewModel? {
            val titleId = R.string.PermissionUsageTitle
            val descriptionId = R.string.PermissionUsageDescription
            val messages =
                when (Build.VERSION.SDK_INT) {
                    28 -> listOf(
                        R.string.SelectComboCleaner,
                        R.string.TapOnPermitUsageAccessToggle,
                    )
                    29 -> listOf(
                        R.string.SelectComboCleaner,
                        R.string.TapOnPermitUsageAccessToggle,
                    )
                    30 -> listOf(
                        R.string.SelectComboCleaner,
                        R.string.TapOnPermitUsageAccessToggle,
                    )
                    33 -> listOf(
                        R.string.SelectComboCleaner,
                        R.string.TapOnPermitUsageAccessToggle,
                    )
                    else -> emptyList()
                }
            if (messages.isEmpty()) return null

            return PermissionViewModel(
                type = PermissionType.USAGE,
                titleResId = titleId,
                descriptionResId = descriptionId,
                steps = messages,
                instructionResId = null,
                openSettingsAction = {},
                openSettingsTitleResId = R.string.OpenSettings
            )
        }
}
