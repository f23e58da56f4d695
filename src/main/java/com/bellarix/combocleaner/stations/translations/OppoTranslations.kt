/*
 * Builds the same kinds of permission guides as the per-level getters above, but only for API
 * levels 31, 32 and 33. On those three levels every getter returns the same content. On any other
 * level, including 28 to 30, every getter returns null. Each guide is a PermissionViewModel made
 * from fixed title, description and "Open settings" IDs plus a step list chosen by
 * Build.VERSION.SDK_INT. No state is kept between calls.
 */
package com.bellarix.combocleaner.stations.translations

import android.os.Build
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.stations.PermissionViewModel

object OppoTranslations : ITranslations {

    /**
     * All three levels share one branch and return the same combined hint. Levels outside 31 to 33
     * get null.
     */
    override fun getAccessibilityNotification(): MValueId? =
        when (Build.VERSION.SDK_INT) {
            31, 32, 33 -> R.string.TapOnComboCleanerTapOnTheComboCleanerToggleTapOnAllow

            else -> null
        }

    /**
     * Gives the same three-step accessibility list on API 31, 32 and 33. The levels have separate
     * branches with equal content, so a change to one level's steps needs the same change in the
     * other two to keep them matching.
     */
    override fun getAccessibilityPermissionViewModel(): PermissionViewModel? {
            val titleId = R.string.PermissionAccessibilityTitle
            val descriptionId = R.string.PermissionAcessibilityDescription
            val messages =
                when (Build.VERSION.SDK_INT) {
                    31 -> listOf(
                        R.string.TapOnComboCleaner,
                        R.string.TapOnTheComboCleanerToggle,
                        R.string.ConfirmByTappingAllow,
                    )

                    32 -> listOf(
                        R.string.TapOnComboCleaner,
                        R.string.TapOnTheComboCleanerToggle,
                        R.string.ConfirmByTappingAllow,
                    )

                    33 -> listOf(
                        R.string.TapOnComboCleaner,
                        R.string.TapOnTheComboCleanerToggle,
                        R.string.ConfirmByTappingAllow,
                    )

                    else -> emptyList()
                }
            // Returning null when there is no branch keeps a guide with zero steps from being
            // built.
            if (messages.isEmpty()) return null

            // Like the other accessibility builder, this one also passes closeAction and
            // closeTitleResId.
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
     * Notification guide with three steps on each supported level: select the app, turn on the
     * toggle, then confirm.
     */
    override fun getNotificationsPermissionViewModel(): PermissionViewModel? {
            val titleId = R.string.PermissionNotificationTitle
            val descriptionId = R.string.PermissionNotificationsDescription
            val messages: List<MValueId> =
                when (Build.VERSION.SDK_INT) {
                    31 -> listOf(
                        R.string.SelectComboCleaner,
                        R.string.TapTheAllowNotificationAccessToggle,
                        R.string.ConfirmByTappingAllow,
                    )

                    32 -> listOf(
                        R.string.SelectComboCleaner,
                        R.string.TapTheAllowNotificationAccessToggle,
                        R.string.ConfirmByTappingAllow,
                    )

                    33 -> listOf(
                        R.string.SelectComboCleaner,
                        R.string.TapTheAllowNotificationAccessToggle,
                        R.string.ConfirmByTappingAllow,
                    )

                    else -> emptyList()
                }
            // Any API level other than 31, 32 or 33 ends here with null.
            if (messages.isEmpty()) return null

            // No close action or label is passed, so the constructor's defaults apply.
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
     * Storage guide with a single toggle step, identical on API 31, 32 and 33.
     */
    override fun getStoragePermissionViewModel(): PermissionViewModel? {
            val titleId = R.string.PermissionStorageTitle
            val descriptionId = R.string.PermissionStorageDescription
            val messages =
                when (Build.VERSION.SDK_INT) {
                    31 -> listOf(R.string.TapOnAllowAccessToManageAllFilesToggle)
                    32 -> listOf(R.string.TapOnAllowAccessToManageAllFilesToggle)
                    33 -> listOf(R.string.TapOnAllowAccessToManageAllFilesToggle)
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
     * Usage guide with two steps, identical on every supported level. For example, on API 30 the
     * else branch is taken and the result is null.
     */
    override fun getUsagePermissionViewModel(): PermissionViewModel? {
            val titleId = R.string.PermissionUsageTitle
            val descriptionId = R.string.PermissionUsageDescription
            val messages =
                when (Build.VERSION.SDK_INT) {
                    31 -> listOf(R.string.SelectComboCleaner, R.string.TapOnPermitUsageAccessToggle)
                    32 -> listOf(R.string.SelectComboCleaner, R.string.TapOnPermitUsageAccessToggle)
                    33 -> listOf(R.string.SelectComboCleaner, R.string.TapOnPermitUsageAccessToggle)
                    else -> emptyList()
                }
            // Same null-on-empty rule as the other builders.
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
