/*
 * Subscribes before pressing Back so that the resulting window change is caught. On the first
 * WIN_CHANGED it drops the subscription and calls back once.
 */
package com.bellarix.combocleaner.accessibility.accessibilityServiceActions

import com.bellarix.combocleaner.accessibility.AccessibilityType
import com.bellarix.combocleaner.accessibility.CcAccessibilityEvent

/**
 * Presses Back once and calls back when the previous screen is shown.
 */
internal class BackToPrevScreenNavigator(private val callback: () -> Unit) : AccessibilityServiceAction() {

    init {
        startAction {
            listener.subscribe(this)
            listener.pressBack()
        }
    }

    override fun update(event: CcAccessibilityEvent) {
        super.update(event)
        // Any window change counts, whatever its package.
        if (event.type == AccessibilityType.WIN_CHANGED) {
            listener.unsubscribe(this)
            callback()
        }
    }
}
