package com.lantavia.websecurity.accessibility;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lantavia.websecurity.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AccessibilityUtils {

    private static final int DEFAULT_API_LEVEL = 23;
    private static AccessibilityUtils mInstance = null;

    private List<String> mExcludedBrowsers = new ArrayList<>();
    private List<String> mBrowsersInAccessibilityConfigFile = new ArrayList<>();
    private List<String> mSupportedBrowsers = null;

    /**
     * Order matters: getSupportedBrowsersPackageNames checks against both lists, so they must be
     * loaded first.
     */
    private AccessibilityUtils(Context context) {
        getBrowsersFromAccessibilityFile(context);
        getExcludedBrowsersFromStringResource(context);

        getSupportedBrowsersPackageNames();
    }

    /**
     * True when the two bit masks share any bit, e.g. 0x20 against 0x820 gives 0x20, so true.
     */
    public static boolean eventMatchesAnyType(int event, int eventMask) {
        return (event & eventMask) != 0;
    }

    /**
     * Throws when the resource is empty or has spaces, so a bad config fails at startup. "a,b"
     * splits into ["a","b"]; Arrays.asList gives a fixed-size list.
     */
    private void getBrowsersFromAccessibilityFile(Context context) {
        String browsersList = context.getString(R.string.WEB_SEC_PKG_NAMES);
        if (TextUtils.isEmpty(browsersList)) {
            throw new RuntimeException("WEB_SEC_PKG_NAMES is null or empty");
        }
        if (browsersList.contains(" ")) {
            throw new RuntimeException("WEB_SEC_PKG_NAMES contains spaces");
        }

        mBrowsersInAccessibilityConfigFile = Arrays.asList(browsersList.split(","));
    }

    /**
     * An empty resource leaves the list empty, meaning nothing is excluded. Spaces throw, as for
     * WEB_SEC_PKG_NAMES.
     */
    private void getExcludedBrowsersFromStringResource(Context context) {
        String excludeBrowsersList = context.getString(R.string.WEB_SEC_EXCLUDED_BROWSERS);
        if (TextUtils.isEmpty(excludeBrowsersList)) {
            return;
        }
        if (excludeBrowsersList.contains(" ")) {
            throw new RuntimeException("WEB_SEC_EXCLUDED_BROWSERS contains spaces");
        }

        mExcludedBrowsers = Arrays.asList(excludeBrowsersList.split(","));
    }

    /**
     * Built lazily on first call and reused; later contexts are ignored.
     */
    public static AccessibilityUtils getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new AccessibilityUtils(context);
        }
        return mInstance;
    }

    /**
     * Replaces any existing instance and rebuilds every list from the resources.
     */
    public static void initialize(Context context) {
        mInstance = new AccessibilityUtils(context);
    }

    /**
     * Returns null for null or empty names, for excluded or unknown packages, and for supported
     * names with no case below.
     */
    public Browser getBrowser(String pkgName) {
        if (pkgName == null || pkgName.isEmpty()) {
            return null;
        }

        // Excluded browsers were removed from this list, so they get no handler.
        if (!mSupportedBrowsers.contains(pkgName)) {
            return null;
        }

        Browser browser = null;
        switch (pkgName) {
            case "com.cloudmosa.puffinFree" : browser = new Puffin(); break;
            case "com.htc.sense.browser" : browser = new Htc(); break;
            case "com.android.browser" : browser = new Legacy(); break;
            case "com.brave.browser" : browser = new Brave(); break;
            case "com.opera.mini.native" : browser = new OperaMini(); break;
            case "com.microsoft.emmx" : browser = new Edge(); break;
            case "org.mozilla.focus" : browser = new FirefoxFocus(); break;
            case "com.huawei.browser" : browser = new HuaweiBrowser(); break;
            case "com.opera.browser" : browser = new Opera(); break;
            case "com.android.chrome" : browser = new Chrome(); break;
            case "com.sec.android.app.sbrowser" : browser = new Samsung(); break;
            case "org.mozilla.firefox" : browser = new Firefox(); break;
            case "mobi.mgeek.TunnyBrowser" : browser = new Dolphin(); break;
            case "com.yandex.browser" : browser = new Yandex(); break;
            case "com.duckduckgo.mobile.android" : browser = new DuckDuckGo(); break;
        }

        return browser;
    }

    /**
     * Descriptions follow the order of the supported list. Only the legacy entries use -1 as the
     * icon id and isLegacy true.
     */
    public List<BrowserDescription> getSupportedBrowsers() {
        ArrayList<BrowserDescription> supportedBrowsers = new ArrayList<>();
        BrowserDescription browserDescription;
        if (!useAccessibility()) {
            return Arrays.asList(new BrowserDescription[] {
                    new BrowserDescription("com.sec.android.app.sbrowser", "Samsung Internet", Samsung.ICON_RESID, false),
                    new BrowserDescription("com.android.browser", "Internet", -1, true),
                    new BrowserDescription("com.htc.sense.browser", "Htc", -1, true),
                    new BrowserDescription("com.android.chrome", "Chrome", Chrome.ICON_RESID, false)
            });
        } else {
            // Names without a case here are skipped silently.
            for (String browser : mSupportedBrowsers) {
                switch (browser) {
                    case "com.android.browser":
                        browserDescription = new BrowserDescription("com.android.browser", "Internet", -1, true);
                        supportedBrowsers.add(browserDescription);
                        break;
                    case "com.htc.sense.browser":
                        browserDescription = new BrowserDescription("com.htc.sense.browser", "Htc", -1, true);
                        supportedBrowsers.add(browserDescription);
                        break;
                    case "com.android.chrome":
                        browserDescription = new BrowserDescription("com.android.chrome", "Chrome", Chrome.ICON_RESID, false);
                        supportedBrowsers.add(browserDescription);
                        break;
                    case "org.mozilla.firefox":
                        browserDescription = new BrowserDescription("org.mozilla.firefox", "Firefox", Firefox.ICON_RESID, false);
                        supportedBrowsers.add(browserDescription);
                        break;
                    case "mobi.mgeek.TunnyBrowser":
                        browserDescription = new BrowserDescription("mobi.mgeek.TunnyBrowser", "Dolphin", Dolphin.ICON_RESID, false);
                        supportedBrowsers.add(browserDescription);
                        break;
                    case "com.sec.android.app.sbrowser":
                        browserDescription = new BrowserDescription("com.sec.android.app.sbrowser", "Samsung Internet", Samsung.ICON_RESID, false);
                        supportedBrowsers.add(browserDescription);
                        break;
                    case "com.cloudmosa.puffinFree":
                        browserDescription = new BrowserDescription("com.cloudmosa.puffinFree", "Puffin Cloud Browser", Puffin.ICON_RESID, false);
                        supportedBrowsers.add(browserDescription);
                        break;
                    case "org.mozilla.focus":
                        browserDescription = new BrowserDescription("org.mozilla.focus", "Firefox Focus", FirefoxFocus.ICON_RESID, false);
                        supportedBrowsers.add(browserDescription);
                        break;
                    case "com.opera.browser":
                        browserDescription = new BrowserDescription("com.opera.browser", "Opera", Opera.ICON_RESID, false);
                        supportedBrowsers.add(browserDescription);
                        break;
                    case "com.microsoft.emmx":
                        browserDescription = new BrowserDescription("com.microsoft.emmx", "Edge", Edge.ICON_RESID, false);
                        supportedBrowsers.add(browserDescription);
                        break;
                    case "com.brave.browser":
                        browserDescription = new BrowserDescription("com.brave.browser", "Brave", Brave.ICON_RESID, false);
                        supportedBrowsers.add(browserDescription);
                        break;
                    case "com.opera.mini.native":
                        browserDescription = new BrowserDescription("com.opera.mini.native", "Opera Mini", OperaMini.ICON_RESID, false);
                        supportedBrowsers.add(browserDescription);
                        break;
                    case "com.duckduckgo.mobile.android":
                        browserDescription = new BrowserDescription("com.duckduckgo.mobile.android", "DuckDuckGo", DuckDuckGo.ICON_RESID, false);
                        supportedBrowsers.add(browserDescription);
                        break;
                    case "com.yandex.browser":
                        browserDescription = new BrowserDescription("com.yandex.browser", "Yandex Browser", Yandex.ICON_RESID, false);
                        supportedBrowsers.add(browserDescription);
                        break;
                    case "com.huawei.browser":
                        browserDescription = new BrowserDescription("com.huawei.browser", "Huawei Browser", HuaweiBrowser.ICON_RESID, false);
                        supportedBrowsers.add(browserDescription);
                        break;
                }
            }
        }
        return supportedBrowsers;
    }

    /**
     * The list is an ArrayList copy because exclusions remove from it; a bare Arrays.asList list
     * would throw UnsupportedOperationException.
     */
    public List<String> getSupportedBrowsersPackageNames() {
        if (mSupportedBrowsers == null) { // we'll entry this way only the first time (the list must be initialize in the constructor)
            mSupportedBrowsers = new ArrayList<>(Arrays.asList(new String[] {
                    "com.brave.browser",
                    "com.huawei.browser",
                    "com.microsoft.emmx",
                    "com.sec.android.app.sbrowser",
                    "com.opera.browser",
                    "com.opera.mini.native",
                    "com.android.browser",
                    "com.htc.sense.browser",
                    "org.mozilla.firefox",
                    "mobi.mgeek.TunnyBrowser",
                    "com.android.chrome",
                    "com.yandex.browser",
                    "com.duckduckgo.mobile.android",
                    "org.mozilla.focus",
                    "com.cloudmosa.puffinFree"
            }));

            // Every built-in package must appear in WEB_SEC_PKG_NAMES or construction throws. This
            // runs before exclusions, so an excluded browser must still be listed there.
            for (String browser : mSupportedBrowsers) {
                if (!mBrowsersInAccessibilityConfigFile.contains(browser)) {
                    throw new RuntimeException("WEB_SEC_PKG_NAMES does not contain " + browser);
                }
            }

            // Names not in the supported list are ignored.
            for (String excludedBrowser : mExcludedBrowsers) {
                if (mSupportedBrowsers.contains(excludedBrowser)) {
                    mSupportedBrowsers.remove(excludedBrowser);
                }
            }
        }

        return mSupportedBrowsers;
    }

    /**
     * False whenever useAccessibility is true; otherwise true from API level 23 upward.
     */
    public boolean shouldAnnounceChanges() {
        if (useAccessibility()) {
            return false;
        }

        return Build.VERSION.SDK_INT >= DEFAULT_API_LEVEL;
    }

    public boolean useAccessibility() {
        if (Build.VERSION.SDK_INT < DEFAULT_API_LEVEL) {
            return true;
        } else {
            return true;
        }
    }
}
