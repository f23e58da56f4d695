package com.lantavia.websecurity.accessibility;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;

import com.bd.android.shared.accessibility.AccessibilityServiceListener;
import com.bd.android.shared.accessibility.BdAccessibilityService;

/**
 * Forwards accessibility service lifecycle and events to BrowserMonitor once registered with
 * BdAccessibilityService.
 */
public class AccessibilityListener implements AccessibilityServiceListener {

    private BdAccessibilityService mBdAccessibilityService = null;

    public AccessibilityListener(Context context) {
        // Done here so BrowserMonitor exists before any event arrives, since onAccessibilityEvent
        // calls getInstance without a check.
        BrowserMonitor.initialize(context);
    }

    /**
     * True only between onServiceConnected and onDestroy.
     */
    @Override
    public boolean isInitialized() {
        return mBdAccessibilityService != null;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        BrowserMonitor.getInstance().onAccessibilityEvent(event);
    }

    @Override
    public void onDestroy() {
        if (BrowserMonitor.isInitialized()) {
            BrowserMonitor.getInstance().onAccessibilityServiceDestroy();
        }
        mBdAccessibilityService = null;
    }

    @Override
    public void onServiceConnected(BdAccessibilityService service) {
        mBdAccessibilityService = service;
        if (BrowserMonitor.isInitialized()) {
            BrowserMonitor.getInstance().onAccessibilityServiceCreate(service);
        }
    }

    /**
     * Events and lifecycle callbacks reach this object only after registration.
     */
    public void startWatching() {
        BdAccessibilityService.registerListener(this);
    }

    public void stopWatching() {
        BdAccessibilityService.unregisterListener(this);
    }
}
