/*
 * Uses accessibility actions on Chrome's notification settings screens to switch off notifications
 * for the sites in list, then returns to the app and calls callback with null. The constructor
 * posts a notification and opens the app details, notifications and, when its label is non-empty,
 * categories screens. On success, toggleNotificationButtons clicks checked switches naming a
 * listed domain on each page while scrolling. If only the categories screen fails,
 * navigateToChromeNotificationsSettings scrolls down, opens the last clickable node and hands over
 * to handleChromeNotifications, which visits sites one by one and records them in handledDomains.
 * Each path ends in finished.
 */
package com.bellarix.combocleaner.accessibility

import android.content.Intent
import android.net.Uri
import android.view.accessibility.AccessibilityNodeInfo
import com.bellarix.combocleaner.accessibility.accessibilityServiceActions.BackToAppNavigator
import com.bellarix.combocleaner.accessibility.accessibilityServiceActions.BackToAppWithIntent
import com.bellarix.combocleaner.accessibility.accessibilityServiceActions.BackToPrevScreenNavigator
import com.bellarix.combocleaner.accessibility.accessibilityServiceActions.NodeUtils
import com.bellarix.combocleaner.accessibility.accessibilityServiceActions.ScreenByButtonOpener
import com.bellarix.combocleaner.accessibility.accessibilityServiceActions.ScreensOpener
import com.bellarix.combocleaner.accessibility.accessibilityServiceActions.Scroller
import com.bellarix.combocleaner.entities.NotificationData
import com.bellarix.combocleaner.enums.NotificationType
import com.bellarix.combocleaner.stations.BrowserNotification
import com.bellarix.combocleaner.utils.CcUtils
import com.bellarix.combocleaner.utils.NotificationsUtil

/**
 * Every call of callback in this class passes null, so it only signals completion.
 */
class ChromeNotificationsNew(
    private val list: List<BrowserNotification>,
    private val callback: (CrwlrResultDto?) -> Unit
) {

    companion object {

        /**
         * Used both for the app details URI and for checking whether Chrome's screens are still in
         * front.
         */
        const val PACKAGE_NAME = "com.android.chrome"

    }

    var result: List<BrowserNotification> = mutableListOf()

    private var notificationsText = ""
    private var notificationCategoriesText = ""
    private var notificationSwitchLabel = ""
    /**
     * Domains whose site settings screen has been opened; the search predicate skips them, so each
     * site is opened at most once per run.
     */
    private val handledDomains = mutableSetOf<String>()

    init {
        result = mutableListOf()
        notificationsText = CcUtils.getSettingsTranslation("notifications_label")
        notificationCategoriesText = CcUtils.getSettingsTranslation("app_settings_channel_link")
        notificationSwitchLabel = CcUtils.getSettingsTranslation("notification_switch_label")

        val intent = android.content.Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
            addCategory(Intent.CATEGORY_DEFAULT)
            data = Uri.parse("package:$PACKAGE_NAME")
        }

        // With an empty categories label the path stops at the notifications screen, so for
        // example the list is [intent, notificationsText].
        val intentList = if (notificationCategoriesText.isEmpty())
            listOf(intent, notificationsText) else
            listOf(intent, notificationsText, notificationCategoriesText)

        // This notification is closed again by closePeriodic in finished.
        NotificationData.getNotificationData(NotificationType.CHROME_NOTIFICATION_CLEANER)
            ?.let { NotificationsUtil.sendNotification(it) }

        // If the categories screen could not be opened by label, look for it manually
        ScreensOpener(intentList) { success, label ->
            if (success) {
                toggleNotificationButtons()
            } else if (intentList.last() == notificationCategoriesText &&
                label == notificationCategoriesText
            ) navigateToChromeNotificationsSettings()
            else finished()
        }
    }

    /**
     * BackToAppWithIntent is used while a Chrome package screen is still active, otherwise
     * BackToAppNavigator; both close the notification and report null.
     */
    fun finished() {
        if (NodeUtils().isPackageActive(PACKAGE_NAME)) BackToAppWithIntent {
            NotificationsUtil.closePeriodic(NotificationType.CHROME_NOTIFICATION_CLEANER)
            callback(null)
        } else BackToAppNavigator {
            NotificationsUtil.closePeriodic(NotificationType.CHROME_NOTIFICATION_CLEANER)
            callback(null)
        }
    }

    /**
     * Handles one site per pass and calls itself again after each step until the Scroller can go
     * no further or a screen fails to open.
     */
    fun handleChromeNotifications() {
        // Matches any node whose text contains one of the listed domains not opened yet. Its parent
        // is clicked to open that site's settings.
        val notificationsHeader = NodeUtils().getNodeWithPredicate { node ->
            var result = false
            // Every listed domain is tested, so one node matches if its text holds any unhandled
            // domain.
            list.forEach {
                if (it.domain !in handledDomains && node?.text?.contains(it.domain) == true) {
                    result = true
                }
            }
            result
        }
        if (notificationsHeader != null)
            ScreenByButtonOpener(notificationsHeader.parent) {
                // Every domain found in the header text is marked, so a header reading
                // news.site.org marks both site.org and news.site.org when both are listed.
                list.forEach { site ->
                    if (notificationsHeader.text?.contains(site.domain) == true) handledDomains.add(site.domain)
                }
                // An enabled switch is clicked if it is on, then the search restarts after going back
                // one screen. A disabled or missing switch restarts the search without going back.
                if (it) NodeUtils().getNodes("com.android.settings:id/switch_background")
                    ?.find { item -> item.contentDescription == notificationSwitchLabel }
                    ?.let { item ->
                        if (item.isEnabled) {
                            // The click happens only when the switch is on, so switches already
                            // off are left as they are.
                            if (item.isChecked) item.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK.id)
                            BackToPrevScreenNavigator {
                                handleChromeNotifications()
                            }
                        } else {
                            handleChromeNotifications()
                        }
                    } ?: handleChromeNotifications()
                else finished()
            }
        else
            Scroller {
                // No unhandled domain is visible, so the page is scrolled and searched again; once
                // Scroller reports false the run ends.
                if (it) handleChromeNotifications()
                else finished()
            }

    }

    /**
     * Keeps scrolling while Scroller reports true, then opens the last clickable node and
     * continues only if Chrome's package is still active.
     */
    private fun navigateToChromeNotificationsSettings() {
        Scroller {
            if (it) navigateToChromeNotificationsSettings()
            else {
                NodeUtils().getLastClickableNode()?.let { node ->
                    ScreenByButtonOpener(node) {
                        if (it && NodeUtils().isPackageActive(PACKAGE_NAME)) {
                            handleChromeNotifications()
                        } else finished()
                    }
                } ?: finished()
            }
        }
    }

    // Turns off checked switches of the listed domains, then scrolls on
    private fun toggleNotificationButtons() {
        // Matches a switch to a listed site by looking for the domain in its content description.
        NodeUtils()
            .getNodes("com.android.settings:id/switchWidget")
            ?.forEach { node ->
                list.find { node.contentDescription?.contains(it.domain) == true }?.let {
                    if (node.isChecked) {
                        // A switch that cannot be clicked itself is toggled by clicking its
                        // parent.
                        if (node.isClickable) {
                            node.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK.id)
                        } else {
                            node.parent.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_CLICK.id)
                        }
                    }
                }
            }
        // Each page is handled and then scrolled, and the same check runs again; switches turned
        // off earlier are no longer checked, so they are not clicked twice.
        Scroller {
            if (it) toggleNotificationButtons()
            else finished()
        }
    }
}
