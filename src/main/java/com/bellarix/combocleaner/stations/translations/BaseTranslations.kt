/*
 * Maps the running Android API level to string resource IDs that give step-by-step instructions
 * for granting each of four permissions, and wraps each step list in a PermissionViewModel. Every
 * method reads Build.VERSION.SDK_INT when it is called and compares it with exact version codes in
 * a when expression. Any level that no branch names, whether older or newer, falls into the else
 * branch, so every method here returns a non-null value. Nothing is cached or shared between
 * calls, so the methods can be called in any order, and each view-model method builds a new model
 * on every call.
 */
package com.bellarix.combocleaner.stations.translations

import android.os.Build
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.stations.PermissionViewModel

object BaseTranslations : ITranslations {
    /**
     * Returns one combined instruction string instead of a step list. The else branch covers every
     * level except 28 (P) and 29 (Q), so a device on 30 or 34 gets the same ID.
     */
    override fun getAccessibilityNotification(): Int {

        return when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.P -> R.string.TapOnComboCleanerTapOnUseServiceToggleConfirmByTappingOK
            Build.VERSION_CODES.Q -> R.string.TapOnComboCleanerTapOnUseServiceTapOnAllow

            else -> R.string.TapOnComboCleanerTapOnUseComboCleanerTapOnAllow
        }
    }

    override fun getAccessibilityPermissionViewModel(): PermissionViewModel {
        // P and Q produce the same three IDs. Every other level, including levels below 28, gets
        // the variant that names the app's own toggle and confirms with Allow instead of OK.
        val traductions = when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.P ->
                listOf(
                    R.string.TapOnComboCleaner,
                    R.string.TapOnUseServiceToggleToTurnItOn,
                    R.string.ConfirmByTappingOK,
                )

            Build.VERSION_CODES.Q ->
                listOf(
                    R.string.TapOnComboCleaner,
                    R.string.TapOnUseServiceToggleToTurnItOn,
                    R.string.ConfirmByTappingOK,
                )

            else ->
                listOf(
                    R.string.TapOnComboCleaner,
                    R.string.TapOnUseComboCleanerToggle,
                    R.string.ConfirmByTappingAllow,
                )
        }

        // Only this model passes two extra trailing arguments, an empty lambda and R.string.Back.
        // The literal null and the first {} are the same in all four models.
        return PermissionViewModel(
            PermissionType.ACCESSIBILITY,
            R.string.PermissionAccessibilityTitle,
            R.string.PermissionAcessibilityDescription,
            traductions,
            null,
            {},
            R.string.OpenSettings,
            {},
            R.string.Back,
        )
    }

    override fun getNotificationsPermissionViewModel(): PermissionViewModel {
        // P and Q each give two steps and differ only in the second one. Every other level gets
        // three steps.
        val traductions = when (Build.VERSION.SDK_INT)
        {
            Build.VERSION_CODES.P -> listOf(
                R.string.SelectComboCleaner,
                R.string.ConfirmByTappingAllow,
            )
            Build.VERSION_CODES.Q -> listOf(
                R.string.SelectComboCleaner,
                R.string.TapTheToggleToAllowNotificationsAccess,
            )

            else -> listOf(
                R.string.SelectComboCleaner,
                R.string.TapOnAllowNotificationAccess,
                R.string.ConfirmByTappingAllow,
            )
        }

        return PermissionViewModel(
            PermissionType.NOTIFICATIONS,
            R.string.PermissionNotificationTitle,
            R.string.PermissionNotificationsDescription,
            traductions,
            null,
            {},
            R.string.OpenSettings,
        )
    }

    override fun getStoragePermissionViewModel(): PermissionViewModel {
        // P and Q share one entry, and R through S_V2 (30 to 32) share another. Level 33 and
        // above, and anything below 28, use the manage-all-files wording.
        val traductions = when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.P,
            Build.VERSION_CODES.Q ->
                listOf(
                    R.string.InTheOpenedWindowTapOnAllow,
                )

            Build.VERSION_CODES.R,
            Build.VERSION_CODES.S,
            Build.VERSION_CODES.S_V2 ->
                listOf(
                    R.string.TapOnAllowAccessToManageFilesToggle,
                )

            else ->
                listOf(
                    R.string.TapOnAllowAccessToManageAllFilesToggle,
                )
        }

        return PermissionViewModel(
            PermissionType.STORAGE,
            R.string.PermissionStorageTitle,
            R.string.PermissionStorageDescription,
            traductions,
            null,
            {},
            R.string.OpenSettings,
        )
    }

    override fun getUsagePermissionViewModel(): PermissionViewModel {

        // Only Q (29) has its own list. P (28) and every other level take the else list, so for
        // example 28 and 34 produce the same two IDs.
        val traductions = when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.Q ->
                listOf(
                    R.string.SelectComboCleaner,
                    R.string.TapTheToggleToPermitUsageAccess,
                )

            else ->
                listOf(
                    R.string.SelectComboCleaner,
                    R.string.TapOnPermitUsageAccessToggle,
                )
        }

        return PermissionViewModel(
            PermissionType.USAGE,
            R.string.PermissionUsageTitle,
            R.string.PermissionUsageDescription,
            traductions,
            null,
            {},
            R.string.OpenSettings,
        )
    }
}
