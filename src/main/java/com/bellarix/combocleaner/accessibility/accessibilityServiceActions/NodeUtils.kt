/*
 * Answers lookups against the root node captured once when the instance is built, so each method
 * reads that snapshot of the window.
 */
package com.bellarix.combocleaner.accessibility.accessibilityServiceActions

import android.view.accessibility.AccessibilityNodeInfo
import com.bellarix.combocleaner.accessibility.AccessibilityServiceEvents
import com.bellarix.combocleaner.accessibility.findNode

/**
 * Lookups in the active window.
 */
internal class NodeUtils {
    private val rootNode: AccessibilityNodeInfo? = AccessibilityServiceEvents.getRootNode()

    fun isPackageActive(packageName: String): Boolean = rootNode?.packageName?.toString() == packageName

    fun getNodeWithPredicate(predicate: (AccessibilityNodeInfo?) -> Boolean): AccessibilityNodeInfo? =
        findNode(rootNode) { predicate(it) }

    fun getNodes(viewId: String): List<AccessibilityNodeInfo>? = rootNode?.findAccessibilityNodeInfosByViewId(viewId)

    fun getLastClickableNode(): AccessibilityNodeInfo? {
        var last: AccessibilityNodeInfo? = null
        // The predicate always returns false, so findNode visits the whole tree, and last ends up
        // as the last clickable node in depth-first order.
        findNode(rootNode) {
            if (it.isClickable) last = it
            false
        }
        return last
    }
}
