/*
 * Android accessibility service that fans its connect, event and destroy callbacks out to
 * listeners kept in one static set shared by every instance. Callers register listeners
 * statically, possibly before the system connects the service. A listener that reports it is not
 * initialized is connected lazily on the next event, before it receives that event. A static
 * helper reads the secure settings to tell whether this service is enabled, and
 * setServiceInfoPackages widens or narrows which apps' events arrive.
 */
package com.bd.android.shared.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;

import com.bd.android.shared.BDUtils;

import java.util.concurrent.CopyOnWriteArraySet;

public class BdAccessibilityService extends AccessibilityService {
    private static final String TAG = BdAccessibilityService.class.getSimpleName();

    /**
     * Packages whose events are delivered when monitoring is narrowed by
     * setServiceInfoPackages(false).
     */
    private final String[] mBrowserPackages = {
            "com.android.chrome",
            "com.opera.browser",
            "com.sec.android.app.sbrowser",
    };

    /**
     * Static so that listeners can register before any service instance exists. Copy-on-write
     * iteration lets listeners be added or removed while a callback loop runs, and a listener
     * already present is not added twice.
     */
    private static CopyOnWriteArraySet<AccessibilityServiceListener> mListeners = new CopyOnWriteArraySet<>();

    public void setServiceInfoPackages(Boolean monitorAll) {
        AccessibilityServiceInfo info = getServiceInfo();

        // A null package list makes the system deliver events from every app; otherwise only the
        // three browser packages send events. Nothing changes until setServiceInfo is called with
        // the edited info.
        if (monitorAll) {
            info.packageNames = null;
        } else {
            info.packageNames = mBrowserPackages;
        }

        this.setServiceInfo(info);
    }

    public static boolean isAccessibilitySettingsOn(Context mContext) {
        String settingValue = Settings.Secure.getString(
                mContext.getApplicationContext().getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (TextUtils.isEmpty(settingValue)) {
            BDUtils.logDebugDebug(TAG, "settingValue for ENABLED_ACCESSIBILITY_SERVICES is null or empty");
            return false;
        }
        // The setting is a colon-separated list of enabled component names. An entry matches when
        // it contains both this app's package name and this class's simple name, so a substring
        // test decides, not exact equality.
        TextUtils.SimpleStringSplitter mStringColonSplitter = new TextUtils.SimpleStringSplitter(':');
        mStringColonSplitter.setString(settingValue);
        while (mStringColonSplitter.hasNext()) {
            String accessibilityService = mStringColonSplitter.next();

            BDUtils.logDebugDebug(TAG, "---- > accessibilityService :: " + accessibilityService);
            if (accessibilityService.contains(mContext.getPackageName()) && accessibilityService.contains(BdAccessibilityService.class.getSimpleName())) {
                BDUtils.logDebugDebug(TAG, "We've found the correct setting - accessibility is switched on!");
                return true;
            }
        }
        return false;
    }

    public static void registerListener(AccessibilityServiceListener listener) {
        mListeners.add(listener);
        BDUtils.logDebugDebug(TAG, "registerListener() listeners size = " + mListeners.size());
    }

    public static void unregisterListener(AccessibilityServiceListener listener) {
        mListeners.remove(listener);
        BDUtils.logDebugDebug(TAG, "unregisterListener() listeners size = " + mListeners.size());
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        BDUtils.logDebugDebug(TAG, "onAccessibilityEvent() listeners size = " + mListeners.size());
        for (AccessibilityServiceListener listener : mListeners) {
            // A listener registered after onServiceConnected has already run would never receive
            // the service, so it is connected here first, before its first event.
            if (!listener.isInitialized()) {
                listener.onServiceConnected(this);
            }

            listener.onAccessibilityEvent(event);
        }
    }

    @Override
    public void onInterrupt() {
        BDUtils.logDebugDebug(TAG, "onInterrupt()");
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        BDUtils.logDebugDebug(TAG, "onServiceConnected() listeners size = " + mListeners.size());
        for (AccessibilityServiceListener listener : mListeners) {
            listener.onServiceConnected(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BDUtils.logDebugDebug(TAG, "onDestroy()");
        for (AccessibilityServiceListener listener : mListeners) {
            listener.onDestroy();
        }
    }
}
