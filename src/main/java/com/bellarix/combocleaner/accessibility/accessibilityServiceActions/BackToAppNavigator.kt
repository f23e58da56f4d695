/*
 * Drives the Back button through AccessibilityServiceEvents until the app's own window is in
 * front, then calls the callback once. The init step checks the active window first. After that,
 * update reacts to each window change in one of three ways: it finishes, it reopens the app by
 * intent from the launcher, or it presses Back again.
 */
package com.bellarix.combocleaner.accessibility.accessibilityServiceActions

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.accessibility.AccessibilityType
import com.bellarix.combocleaner.accessibility.CcAccessibilityEvent

/**
 * Presses Back until the app's window is shown; when Back reaches the launcher, the app is opened
 * with an intent instead.
 */
internal class BackToAppNavigator(private val callback: () -> Unit) : AccessibilityServiceAction() {

    init {
        startAction {
            if (NodeUtils().isPackageActive(DemoApp.packageName() ?: "")) {
                callback()
            } else {
                listener.subscribe(this)
                listener.pressBack()
            }
        }
    }

    override fun update(event: CcAccessibilityEvent) {
        super.update(event)
        if (event.type != AccessibilityType.WIN_CHANGED) return
        when (event.packageName) {
            DemoApp.packageName() -> {
                // Unsubscribing before the callback stops later window changes from calling it a
                // second time.
                listener.unsubscribe(this)
                callback()
            }
            listener.mainLauncher -> listener.openCCByIntent()
            else -> listener.pressBack()
        }
    }
}
