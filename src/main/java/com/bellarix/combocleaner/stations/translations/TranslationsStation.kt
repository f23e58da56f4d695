/*
 * Chooses one brand-specific translations object from the device brand and answers every
 * permission-screen request through it. Each request asks that translator first and uses
 * BaseTranslations when it returns null. getPermissionViewModel is the public entry that routes a
 * PermissionType to the matching lookup.
 */
package com.bellarix.combocleaner.stations.translations

import android.os.Build
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.stations.PermissionViewModel
import java.util.Locale

object TranslationsStation {
    /**
     * Set once, when the object is first initialized; the brand is not re-read afterwards.
     */
    private val translator: ITranslations = getBrandTranslator()

    private fun getAccessibilityPermissionViewModel(): PermissionViewModel =
        translator.getAccessibilityPermissionViewModel()
            ?: BaseTranslations.getAccessibilityPermissionViewModel()

    /**
     * Both sides are lowercased with Locale.ROOT, so the match ignores case. For example,
     * "SAMSUNG" or "samsung" both pick SamsungTranslations, and any unlisted brand gets
     * BaseTranslations.
     */
    private fun getBrandTranslator(): ITranslations =
        when (Build.BRAND.lowercase(Locale.ROOT)) {
            "Samsung".lowercase(Locale.ROOT) -> SamsungTranslations
            "OnePlus".lowercase(Locale.ROOT) -> OnePlusTranslations
            "Oppo".lowercase(Locale.ROOT) -> OppoTranslations
            "Xiaomi".lowercase(Locale.ROOT) -> XiaomiTranslations
            "Vivo".lowercase(Locale.ROOT) -> VivoTranslations
            "Motorola".lowercase(Locale.ROOT) -> MotorolaTranslations
            else -> BaseTranslations
        }

    private fun getNotificationsPermissionViewModel() =
        translator.getNotificationsPermissionViewModel()
            ?: BaseTranslations.getNotificationsPermissionViewModel()

    private fun getStoragePermissionViewModel() =
        translator.getStoragePermissionViewModel()
            ?: BaseTranslations.getStoragePermissionViewModel()

    private fun getUsagePermissionViewModel() =
        translator.getUsagePermissionViewModel()
            ?: BaseTranslations.getUsagePermissionViewModel()

    /**
     * When the brand translator gives null, BaseTranslations supplies the string resource id.
     */
    fun getAccessibilityNotification(): Int =
        translator.getAccessibilityNotification()
            ?: BaseTranslations.getAccessibilityNotification()

    /**
     * Each of the four types maps to its own lookup, and each lookup applies the brand-first,
     * base-fallback rule.
     */
    fun getPermissionViewModel(type: PermissionType) =
        when (type) {
            PermissionType.ACCESSIBILITY -> getAccessibilityPermissionViewModel()
            PermissionType.NOTIFICATIONS -> getNotificationsPermissionViewModel()
            PermissionType.USAGE -> getUsagePermissionViewModel()
            PermissionType.STORAGE -> getStoragePermissionViewModel()
        }
}
