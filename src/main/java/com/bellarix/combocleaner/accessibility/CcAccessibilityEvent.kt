/*
 * Carries one accessibility outcome: its type, package name, success flag and optional node.
 */
package com.bellarix.combocleaner.accessibility

import android.view.accessibility.AccessibilityNodeInfo

data class CcAccessibilityEvent(
    val type: AccessibilityType,
    val packageName: String,
    val success: Boolean,
    val node: AccessibilityNodeInfo?
)
