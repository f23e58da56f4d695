/*
 * Builds the Samsung-specific permission instruction screens, choosing each screen's list of step
 * string resources by the running Android SDK level. The accessibility screen and the
 * accessibility notification text always get a value. The notifications, storage and usage screens
 * return null when the SDK level matches none of their listed versions. TranslationsStation then
 * falls back to BaseTranslations for those. Every model here is built with empty action lambdas.
 */
package com.bellarix.combocleaner.stations.translations

import android.os.Build
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.stations.PermissionViewModel

object SamsungTranslations : ITranslations {
    /**
     * Always returns a model, because the else branch covers every SDK level. The Q and P branches
     * differ only in wording. For example, SDK 29 (Q) starts with the installed-services step and
     * ends with Allow, while SDK 28 (P) starts with installed apps and ends with OK.
     */
    override fun getAccessibilityPermissionViewModel(): PermissionViewModel =
        PermissionViewModel(
            type = PermissionType.ACCESSIBILITY,
            titleResId = R.string.PermissionAccessibilityTitle,
            descriptionResId = R.string.PermissionAcessibilityDescription,
            steps = when (Build.VERSION.SDK_INT) {
                // Only Q goes through installed services; every other level goes through installed
                // apps.
                Build.VERSION_CODES.Q -> listOf(
                    R.string.TapOnInstalledServices,
                    R.string.TapOnComboCleaner,
                    R.string.TapTheToggleToAllowAccessibilityPermission,
                    R.string.ConfirmByTappingAllow,
                )

                // P differs from the default only in its final confirmation button.
                Build.VERSION_CODES.P -> listOf(
                    R.string.TapOnInstalledApps,
                    R.string.TapOnComboCleaner,
                    R.string.TapTheToggleToAllowAccessibilityPermission,
                    R.string.ConfirmByTappingOK,
                )

                else -> listOf(
                    R.string.TapOnInstalledApps,
                    R.string.TapOnComboCleaner,
                    R.string.TapTheToggleToAllowAccessibilityPermission,
                    R.string.ConfirmByTappingAllow,
                )
            },
            null,
            openSettingsTitleResId = R.string.OpenSettings,
            closeTitleResId = R.string.Back,
            openSettingsAction = {},
            closeAction = {}
        )

    /**
     * Levels from P through UPSIDE_DOWN_CAKE get two steps. Any other level, for example SDK 26 or
     * 35, lands in the else branch. There the empty list becomes null through takeIf, and `?:
     * return null` leaves the whole function before the constructor runs.
     */
    override fun getNotificationsPermissionViewModel(): PermissionViewModel? {
        return PermissionViewModel(
            type = PermissionType.NOTIFICATIONS,
            titleResId = R.string.PermissionNotificationTitle,
            descriptionResId = R.string.PermissionNotificationsDescription,
            steps = when (Build.VERSION.SDK_INT) {
                Build.VERSION_CODES.P,
                Build.VERSION_CODES.Q,
                Build.VERSION_CODES.R,
                Build.VERSION_CODES.S,
                Build.VERSION_CODES.S_V2,
                Build.VERSION_CODES.TIRAMISU,
                Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> listOf(
                    R.string.SelectComboCleaner,
                    R.string.InTheOpenedWindowTapOnAllow,
                )

                else -> emptyList()
            }.takeIf { it.isNotEmpty() } ?: return null,
            null,
            openSettingsAction = {},
            openSettingsTitleResId = R.string.OpenSettings
        )
    }

    /**
     * The steps split at R. P and Q confirm a dialog with Allow, while R through UPSIDE_DOWN_CAKE
     * flip an all-files-access toggle. Levels outside P..UPSIDE_DOWN_CAKE return null through the
     * same takeIf/return path as the notifications screen.
     */
    override fun getStoragePermissionViewModel(): PermissionViewModel? {
        return PermissionViewModel(
            type = PermissionType.STORAGE,
            titleResId = R.string.PermissionStorageTitle,
            descriptionResId = R.string.PermissionStorageDescription,
            steps = when (Build.VERSION.SDK_INT) {
                Build.VERSION_CODES.P,
                Build.VERSION_CODES.Q -> listOf(
                    R.string.InTheOpenedWindowTapOnAllow,
                )

                Build.VERSION_CODES.R,
                Build.VERSION_CODES.S,
                Build.VERSION_CODES.S_V2,
                Build.VERSION_CODES.TIRAMISU,
                Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> listOf(
                    R.string.TapTheToggleToAllowAccessToAllFiles,
                )

                else -> emptyList()
            }.takeIf { it.isNotEmpty() } ?: return null,
            null,
            openSettingsAction = {},
            openSettingsTitleResId = R.string.OpenSettings
        )
    }

    /**
     * The same null-on-unlisted-level rule applies, with two steps: select the app, then enable
     * usage tracking.
     */
    override fun getUsagePermissionViewModel(): PermissionViewModel? {
        return PermissionViewModel(
            type = PermissionType.USAGE,
            titleResId = R.string.PermissionUsageTitle,
            descriptionResId = R.string.PermissionUsageDescription,
            steps = when (Build.VERSION.SDK_INT) {
                Build.VERSION_CODES.P,
                Build.VERSION_CODES.Q,
                Build.VERSION_CODES.R,
                Build.VERSION_CODES.S,
                Build.VERSION_CODES.S_V2,
                Build.VERSION_CODES.TIRAMISU,
                Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> listOf(
                    R.string.SelectComboCleaner,
                    R.string.TapTheToggleToAllowUsageTracking,
                )

                else -> emptyList()
            }.takeIf { it.isNotEmpty() } ?: return null,
            null,
            openSettingsAction = {},
            openSettingsTitleResId = R.string.OpenSettings
        )
    }

    /**
     * Never returns null here. Q uses the installed-services wording, and every other level, P
     * included, uses the installed-apps text.
     */
    override fun getAccessibilityNotification(): Int? {
        return when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.Q ->
                R.string.TapOnInstalledServicesTapOnComboCleanerTurnTheSwitchOnTapOnAllow

            else -> R.string.TapOnInstalledAppsTapOnComboCleanerTurnTheSwitchOnTapOnAllow
        }
    }
}
