/*
 * Provides the same four permission instruction models and one combined accessibility instruction
 * as BaseTranslations, but only for API levels 28 through 32 (P, Q, R, S, S_V2). For any other
 * level, each method returns null. Each view-model method first builds its step list with a when
 * on Build.VERSION.SDK_INT whose else branch is an empty list. It then turns a non-empty list into
 * a PermissionViewModel and an empty one into null. As a result, every return type here is
 * nullable and callers have to handle null. No state is kept between calls.
 */
package com.bellarix.combocleaner.stations.translations

import android.os.Build
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.stations.PermissionViewModel

object MotorolaTranslations : ITranslations {
    /**
     * Returns null instead of a default string for levels outside 28 to 32. For example, 33
     * (TIRAMISU) or 27 both give null.
     */
    override fun getAccessibilityNotification(): Int? {

        return when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.P -> R.string.TapOnComboCleanerTapOnUseServiceToggleConfirmByTappingOK
            Build.VERSION_CODES.Q -> R.string.TapOnComboCleanerTapOnUseServiceToggleTapOnAllow
            Build.VERSION_CODES.R,
            Build.VERSION_CODES.S,
            Build.VERSION_CODES.S_V2 -> R.string.TapOnComboCleanerTapOnUseComboCleanerToggleTapOnAllow

            else -> null
        }
    }

    override fun getAccessibilityPermissionViewModel(): PermissionViewModel? {
        // P confirms with OK and Q confirms with Allow, while R to S_V2 name the app's own toggle.
        // Any other level produces an empty list, which the check below turns into null.
        val traductions = when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.P ->
                listOf(
                    R.string.TapOnComboCleaner,
                    R.string.TapOnUseServiceToggle,
                    R.string.ConfirmByTappingOK,
                )

            Build.VERSION_CODES.Q ->
                listOf(
                    R.string.TapOnComboCleaner,
                    R.string.TapOnUseServiceToggle,
                    R.string.ConfirmByTappingAllow,
                )

            Build.VERSION_CODES.R,
            Build.VERSION_CODES.S,
            Build.VERSION_CODES.S_V2 ->
                listOf(
                    R.string.TapOnComboCleaner,
                    R.string.TapOnUseComboCleanerToggle,
                    R.string.ConfirmByTappingAllow,
                )

            else -> emptyList()
        }

        // Called with no predicate, any() is true only for a non-empty list, so this check only
        // separates the versioned branches from the else branch. For example, SDK_INT 34 yields
        // emptyList() and the method returns null.
        return if (traductions.any()) {
            // Uses the same arguments as the accessibility model in BaseTranslations, including
            // the trailing empty lambda and R.string.Back that the other models leave out.
            PermissionViewModel(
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
        } else {
            null
        }

    }

    override fun getNotificationsPermissionViewModel(): PermissionViewModel? {
        // P and Q produce identical two-step lists here. R to S_V2 add a middle step for the
        // notification access toggle.
        val traductions = when (Build.VERSION.SDK_INT)
        {
            Build.VERSION_CODES.P -> listOf(
                R.string.SelectComboCleaner,
                R.string.ConfirmByTappingAllow,
            )
            Build.VERSION_CODES.Q -> listOf(
                R.string.SelectComboCleaner,
                R.string.ConfirmByTappingAllow,
            )
            Build.VERSION_CODES.R,
            Build.VERSION_CODES.S,
            Build.VERSION_CODES.S_V2 -> listOf(
                R.string.SelectComboCleaner,
                R.string.TapTheAllowNotificationAccessToggle,
                R.string.ConfirmByTappingAllow,
            )

            else -> emptyList()
        }

        // Same non-empty check as the accessibility method, so only levels 28 to 32 reach the
        // constructor.
        return if (traductions.any()) {
            PermissionViewModel(
                PermissionType.NOTIFICATIONS,
                R.string.PermissionNotificationTitle,
                R.string.PermissionNotificationsDescription,
                traductions,
                null,
                {},
                R.string.OpenSettings,
                )
        }
        else
        {
            null
        }
    }

    override fun getStoragePermissionViewModel(): PermissionViewModel? {
        // P and Q point at two distinct resources whose names differ only in the capitalisation of
        // ALLOW. R to S_V2 share the manage-all-files step, while BaseTranslations uses a
        // different step for those levels.
        val traductions = when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.P ->
                listOf(
                    R.string.InTheOpenedWindowTapOnALLOW,
                )

            Build.VERSION_CODES.Q ->
                listOf(
                    R.string.InTheOpenedWindowTapOnAllow,
                )

            Build.VERSION_CODES.R,
            Build.VERSION_CODES.S,
            Build.VERSION_CODES.S_V2 ->
                listOf(
                    R.string.TapOnAllowAccessToManageAllFilesToggle,
                )

            else -> emptyList()
        }

        // A level such as 27 or 33 leaves the list empty, so no model is built and null is
        // returned.
        return if (traductions.any()) {
            PermissionViewModel(
                PermissionType.STORAGE,
                R.string.PermissionStorageTitle,
                R.string.PermissionStorageDescription,
                traductions,
                null,
                {},
                R.string.OpenSettings,
                )
        }
        else
        {
            null
        }

    }

    override fun getUsagePermissionViewModel(): PermissionViewModel? {

        // All three versioned branches return the same two IDs. The result therefore varies only
        // in being present for 28 to 32 and null outside that range.
        val traductions = when (Build.VERSION.SDK_INT) {
            Build.VERSION_CODES.P ->
                listOf(
                    R.string.SelectComboCleaner,
                    R.string.TapOnPermitUsageAccessToggle,
                )

            Build.VERSION_CODES.Q ->
                listOf(
                    R.string.SelectComboCleaner,
                    R.string.TapOnPermitUsageAccessToggle,
                )

            Build.VERSION_CODES.R,
            Build.VERSION_CODES.S,
            Build.VERSION_CODES.S_V2 ->
                listOf(
                    R.string.SelectComboCleaner,
                    R.string.TapOnPermitUsageAccessToggle,
                )

            else -> emptyList()
        }

        // Same non-empty check as the other methods, so an empty list yields null.
        return if (traductions.any()) {
            PermissionViewModel(
                PermissionType.USAGE,
                R.string.PermissionUsageTitle,
                R.string.PermissionUsageDescription,
                traductions,
                null,
                {},
                R.string.OpenSettings,
                )
        }
        else
        {
            null
        }
    }
}
