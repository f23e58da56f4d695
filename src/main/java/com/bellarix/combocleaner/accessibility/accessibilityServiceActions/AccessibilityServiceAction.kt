package com.bellarix.combocleaner.accessibility.accessibilityServiceActions

import com.bellarix.combocleaner.accessibility.AccessibilityServiceEvents
import com.bellarix.combocleaner.accessibility.AccessibilityType
import com.bellarix.combocleaner.accessibility.CcAccessibilityEvent
import com.bellarix.combocleaner.accessibility.Observer

/**
 * One step of an accessibility walk. The step starts at once when the accessibility service is
 * connected, otherwise when the service reports INITIALIZED; it receives events (update) once it
 * subscribes itself.
 */
internal abstract class AccessibilityServiceAction : Observer {
    protected val listener = AccessibilityServiceEvents

    protected fun startAction(action: () -> Unit) {
        if (listener.isServiceConnected()) {
            action()
        } else {
            listener.subscribe(object : Observer {
                override fun update(ccEvent: CcAccessibilityEvent) {
                    if (ccEvent.type != AccessibilityType.INITIALIZED) return
                    listener.unsubscribe(this)
                    action()
                }
            })
        }
    }

    override fun update(event: CcAccessibilityEvent) {}
}
