package com.bellarix.combocleaner.accessibility.accessibilityServiceActions

import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.accessibility.AccessibilityType
import com.bellarix.combocleaner.accessibility.CcAccessibilityEvent

/**
 * Brings the app to the front with an intent and calls back once its window is shown.
 */
internal class BackToAppWithIntent(private val callback: () -> Unit) : AccessibilityServiceAction() {

    init {
        startAction {
            listener.subscribe(this)
            listener.openCCByIntent()
        }
    }

    override fun update(event: CcAccessibilityEvent) {
        super.update(event)
        if (event.type == AccessibilityType.WIN_CHANGED && event.packageName == DemoApp.packageName()) {
            listener.unsubscribe(this)
            callback()
        }
    }
}
