package com.bellarix.combocleaner.accessibility.accessibilityServiceActions

import android.view.accessibility.AccessibilityNodeInfo
import com.bellarix.combocleaner.utils.Logger

/**
 * Finds the node showing text in the active window, scrolling down until it appears; null when
 * the list ends without it.
 */
internal class NodeWithTextGetter(
    private val text: String,
    private val callback: (AccessibilityNodeInfo?) -> Unit
) : AccessibilityServiceAction() {

    init {
        startAction { find() }
    }

    private fun find() {
        // An empty label (no translation found) matches nothing.
        if (text.isEmpty()) {
            callback(null)
            return
        }
        val nodes = listener.getRootNode()?.findAccessibilityNodeInfosByText(text) ?: listOf()
        // findAccessibilityNodeInfosByText also matches longer texts, so an exact label wins.
        val node = nodes.firstOrNull { it.text?.toString().equals(text, true) } ?: nodes.firstOrNull()
        Logger.d("NodeWithTextGetter $text found:${node != null}")
        if (node != null) callback(node)
        else Scroller {
            if (it) find() else callback(null)
        }
    }
}
