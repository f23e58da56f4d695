package com.bellarix.combocleaner.accessibility.accessibilityServiceActions

import android.view.accessibility.AccessibilityNodeInfo
import com.bellarix.combocleaner.accessibility.AccessibilityType
import com.bellarix.combocleaner.accessibility.CcAccessibilityEvent

/**
 * Clicks the node (or the first clickable node above it) and reports true once the window
 * changes, false when there is nothing to click.
 */
internal class ScreenByButtonOpener(
    private val node: AccessibilityNodeInfo?,
    private val callback: (Boolean) -> Unit
) : AccessibilityServiceAction() {

    private fun finished(result: Boolean) {
        listener.unsubscribe(this)
        callback(result)
    }

    init {
        startAction {
            var button = node
            while (button != null && !button.isClickable) button = button.parent
            // Subscribe before clicking so the window change caused by the click is not missed.
            listener.subscribe(this)
            if (button?.performAction(AccessibilityNodeInfo.ACTION_CLICK) != true) finished(false)
        }
    }

    override fun update(event: CcAccessibilityEvent) {
        super.update(event)
        if (event.type == AccessibilityType.WIN_CHANGED) finished(true)
    }
}
