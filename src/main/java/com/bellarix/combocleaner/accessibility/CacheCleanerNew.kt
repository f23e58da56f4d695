/*
 * Drives the system Settings screens through accessibility actions to clear one app's cache, and
 * reports the outcome once through callback. All of the work starts in the constructor: it opens
 * the app details screen and then the storage screen, looks for the node labelled with the
 * clear-cache text, and clicks it. Each step hands its result to the next through a completion
 * lambda, from screenOpened to nodeFound to finished. Every path after the install check goes
 * through finished, which navigates back to the app before the callback runs.
 */
package com.bellarix.combocleaner.accessibility

import android.content.Intent
import android.net.Uri
import android.view.accessibility.AccessibilityNodeInfo
import com.bellarix.combocleaner.accessibility.accessibilityServiceActions.BackToAppNavigator
import com.bellarix.combocleaner.accessibility.accessibilityServiceActions.NodeWithTextGetter
import com.bellarix.combocleaner.accessibility.accessibilityServiceActions.ScreensOpener
import com.bellarix.combocleaner.extensions.isPackageInstalled
import com.bellarix.combocleaner.utils.CcUtils
import com.bellarix.combocleaner.utils.Logger

class CacheCleanerNew(packageName: String, private val callback: (Boolean) -> Unit) {
    private var storageText: String = ""
    private var clearCacheText: String = ""

    init {
        // When the package is missing, the callback fires with false during construction and no
        // screen is opened or navigated back from.
        if (!packageName.isPackageInstalled()) {
            callback.invoke(false)
        } else {
            // Both labels are fetched by key before any screen opens, because ScreensOpener and
            // NodeWithTextGetter find nodes by this text.
            storageText = CcUtils.getSettingsTranslation("storage_settings")
            clearCacheText = CcUtils.getSettingsTranslation("clear_cache_btn_text")

            val intent = android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                data = Uri.parse("package:$packageName")
            }

            // Opens the app details screen, then the storage screen by its label
            ScreensOpener(listOf(intent, storageText)) { success, _ ->
                screenOpened(success)
            }
        }
    }

    /**
     * The callback is passed to BackToAppNavigator as its completion block instead of being called
     * here directly.
     */
    private fun finished(success: Boolean) {
        BackToAppNavigator {
            Logger.d("CacheCleanerNew finished($success) callback calling")
            callback.invoke(success)
        }
    }

    private fun nodeFound(clearCacheNode: AccessibilityNodeInfo?) {

        // A null node means no node carrying the clear-cache text was found, which counts as a
        // failure.
        if (clearCacheNode == null) {
            finished(false)
            return
        }

        // A disabled button means there is no cache left to clear
        if (!clearCacheNode.isEnabled || !clearCacheNode.parent.isEnabled) {
            finished(true)
            return
        }

        // The reported result is the Boolean that performAction returns for the click.
        finished(
            clearCacheNode.performAction(
                AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK.id
            )
        )
    }

    private fun screenOpened(success: Boolean) {
        // If either screen failed to open, the node search is skipped and false is reported.
        if (!success) finished(false)
        else NodeWithTextGetter(clearCacheText) {
            nodeFound(it)
        }
    }
}
