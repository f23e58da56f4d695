package com.bellarix.combocleaner.accessibility

import android.view.accessibility.AccessibilityNodeInfo

// Depth-first walk of the node and everything below it; stops at the first node that matches.
internal fun findNode(node: AccessibilityNodeInfo?, predicate: (AccessibilityNodeInfo) -> Boolean): AccessibilityNodeInfo? {
    if (node == null) return null
    if (predicate(node)) return node
    for (i in 0 until node.childCount) {
        findNode(node.getChild(i), predicate)?.let { return it }
    }
    return null
}

/**
 * The first scrollable node in the tree, the node itself included.
 */
fun getScrollableNode(node: AccessibilityNodeInfo): AccessibilityNodeInfo? = findNode(node) { it.isScrollable }

fun getLastChild(node: AccessibilityNodeInfo): AccessibilityNodeInfo? =
    if (node.childCount > 0) node.getChild(node.childCount - 1) else null

fun isItemInNode(item: AccessibilityNodeInfo, root: AccessibilityNodeInfo?): Boolean = findNode(root) { it == item } != null
