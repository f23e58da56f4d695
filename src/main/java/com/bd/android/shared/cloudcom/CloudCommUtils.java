/*
 * Static helpers that build the strings the cloud calls need: a base URL ending in a slash, a
 * User-Agent value from package and device data, and a service URL joined from a base and a
 * service path.
 */
package com.bd.android.shared.cloudcom;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.bd.android.shared.BDUtils;

class CloudCommUtils {

    private static final String TAG = CloudCommUtils.class.getSimpleName();

    public CloudCommUtils() {}

    public static String buildRetrofitBaseURL(String url) {
        if(!url.endsWith("/")){
            return url.concat("/");
        }
        return url;
    }

    /**
     * Builds "package/version (Android release; model/build id)". A missing package entry gives
     * the version "1.0_default_version", and a null Context gives null.
     */
    public static String buildUserAgentHeader(Context context) {

        if (context == null) return null;
        String packageName = context.getPackageName();
        String version;
        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            BDUtils.logDebugError(TAG,ex.toString());
            version = "1.0_default_version";
        }
        String manufacturer = "Android " + Build.VERSION.RELEASE;
        String model = Build.MODEL;
        String build = Build.ID;
        return new StringBuilder().
                append(packageName).
                append("/").
                append(version).
                append(" (").
                append(manufacturer).
                append("; ").
                append(model).
                append("/").
                append(build).
                append(")").toString();
    }

    /**
     * Joins base and service with exactly one slash, then drops one trailing slash: base "host/"
     * with service "/svc/" becomes "host/svc/" and then "host/svc". A null or empty service
     * returns the base unchanged, trailing slash included.
     */
    public static String createServiceURL(String baseUrl, String service) {
        if (service != null && !service.isEmpty()) {
            if (baseUrl.endsWith("/"))
                baseUrl = new StringBuilder(baseUrl).append(service.startsWith("/") ? service.substring(1) : service).toString();
            else
                baseUrl = new StringBuilder(baseUrl).append(service.startsWith("/") ? service : "/".concat(service)).toString();

            if (baseUrl.endsWith("/")) {
                baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
            }
        }
        return baseUrl;
    }
}
