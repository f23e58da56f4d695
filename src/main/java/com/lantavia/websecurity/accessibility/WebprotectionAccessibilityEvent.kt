/*
 * Mutable record of one accessibility event; the class name and node may be null.
 */
package com.lantavia.websecurity.accessibility

import android.view.accessibility.AccessibilityNodeInfo

class WebprotectionAccessibilityEvent(var packageName: String, var className: CharSequence? = null, var nodeInfo: AccessibilityNodeInfo? = null, var windowId: Int, var eventType: Int) {
}
