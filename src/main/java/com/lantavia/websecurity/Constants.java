/*
 * Holds the constants the module shares: the cloud service path for URL status requests, the
 * preferences file and key names, the private action that starts the service, and a read-only map
 * from browser package names to the content provider URIs to query for each browser. The package
 * and URI fields are private, so other classes reach them only through the map's keys and values.
 */
package com.lantavia.websecurity;

import android.net.Uri;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class Constants {

    /**
     * Passed as the service path when a URL is sent to the cloud for a status check.
     */
    static final String SERVICE_WEBSECURITY = "url/status";

    /**
     * These package names are the map keys below, so a lookup only succeeds when a browser's
     * package name matches one of them exactly.
     */
    private final static String PACKAGE_DEFAULT_BROWSER_GOOGLE_DEVICES= "com.google.android.browser";
    private final static String PACKAGE_DEFAULT_BROWSER_NON_GOOGLE_DEVICES = "com.android.browser";
    private final static String PACKAGE_DEFAULT_BROWSER_SAMSUNG_DEVICES = "com.sec.android.app.sbrowser";
    private final static String PACKAGE_CHROME_BROWSER = "com.android.chrome";
    private final static String PACKAGE_HUMAX_BROWSER = "com.humaxdigital.ott.browser";

    public static final class GLOBAL_SETTINGS {

        // This is the name settings used to store settings / preferences
        final static String WEB_SECURITY_SDK_SETTINGS = "WEB_SECURITY_SDK_SETTINGS";

        // This is the name of preference key used for storing boolean for web security status
        final static String WEB_SECURITY_STATUS = "WEB_SECURITY_STATUS";

    }

    public static final class PRIVATE_INTENT {

        // This is the name of the intent action used to start the service
        final static String START_SERVICE_INTENT = "START_WEB_SECURITY";

    }

    private static final Uri uriDefaultBrowser = Uri.parse("content://browser/bookmarks");
    private static final Uri uriDefaultSamsungDevicesBrowser = Uri.parse("content://com.sec.android.app.sbrowser.browser/history");

    private static final Uri uriChrome1 = Uri.parse("content://com.android.chrome.browser/bookmarks");
    private static final Uri uriChrome2 = Uri.parse("content://com.android.chrome.browser/history");

    private static final Uri uriHumax1 = Uri.parse("content://com.humaxdigital.ott.browser.browser/history");
    private static final Uri uriHumax2 = Uri.parse("content://com.humaxdigital.ott.browser.browser/bookmarks");

    /**
     * The double-brace block fills an anonymous HashMap subclass, and the unmodifiable wrapper
     * makes any later put or remove throw UnsupportedOperationException. Two keys share the same
     * URI value, each in its own array, while entries with two URIs list one for history and one
     * for bookmarks, in the order written.
     */
    static final Map<String, Uri[]> hashMapBrowsers = Collections.unmodifiableMap(new HashMap<String,
            Uri[]>(){{
        put(PACKAGE_DEFAULT_BROWSER_GOOGLE_DEVICES, new Uri[]{uriDefaultBrowser});
        put(PACKAGE_DEFAULT_BROWSER_NON_GOOGLE_DEVICES, new Uri[]{uriDefaultBrowser});
        put(PACKAGE_DEFAULT_BROWSER_SAMSUNG_DEVICES, new Uri[] {uriDefaultSamsungDevicesBrowser});
        put(PACKAGE_CHROME_BROWSER , new Uri[] {uriChrome1, uriChrome2});
        put(PACKAGE_HUMAX_BROWSER, new Uri[] {uriHumax1, uriHumax2});
    }});
}
