package com.bd.android.shared.accessibility;

import android.view.accessibility.AccessibilityEvent;

/**
 * Receives the events of BdAccessibilityService. Listeners register with
 * BdAccessibilityService.registerListener.
 */
public interface AccessibilityServiceListener {
    boolean isInitialized();

    void onAccessibilityEvent(AccessibilityEvent event);

    void onDestroy();

    void onServiceConnected(BdAccessibilityService service);
}
