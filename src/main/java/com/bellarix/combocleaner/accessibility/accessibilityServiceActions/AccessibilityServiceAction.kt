package com.bellarix.combocleaner.accessibility.accessibilityServiceActions

import com.bellarix.combocleaner.accessibility.AccessibilityServiceEvents
import com.bellarix.combocleaner.accessibility.AccessibilityType
import com.bellarix.combocleaner.accessibility.CcAccessibilityEvent
import com.bellarix.combocleaner.accessibility.Observer

/**
 * One step of an accessibility walk. The step starts at once when the accessibility service is
 * connected, otherwise when the service reports INITIALIZED.
 */
internal abstract class AccessibilityServiceAction : Observer {
    protected val listener = AccessibilityServiceEvents
    private var pendingAction: (() -> Unit)? = null

    protected fun startAction(action: () -> Unit) {
        if (listener.isServiceConnected()) {
            action()
        } else {
            pendingAction = action
            listener.subscribe(this)
        }
    }

    override fun update(event: CcAccessibilityEvent) {
        val action = pendingAction ?: return
        if (event.type == AccessibilityType.INITIALIZED) {
            pendingAction = null
            listener.unsubscribe(this)
            action()
        }
    }
}
