/*
 * Static device, app and logging helpers shared across the package. Device identifiers come from
 * system services, with fallbacks when values look invalid. Persistent IDs are kept through
 * SettingsManager and are generated from hashed random UUIDs via BDHashing when missing. Every log
 * method funnels through largeLog and writeLog, which are gated by VERBOSE_LOGGING and routed to
 * an optional custom Logger instead of logcat. Permission checks in getIMEI report to
 * Permissions.broadcastEvent, which acts only when DEBUG is true.
 */
package com.bd.android.shared;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.bd.android.shared.crash.ICrashReporter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class BDUtils {
    /**
     * largeLog splits on the literal 2000, which matches this value.
     */
    private static final int MAX_LENGTH_LOGCAT_MSG = 2000;
    private static final String PHONE = "phone";
    /**
     * This digest and the next count as invalid stored IDs in getDeviceIDmd5, so a stored ID equal
     * to either is replaced.
     */
    private static final String PROBLEM_EMPTY_STRING_MD5 = "d41d8cd98f00b204e9800998ecf8427e";
    private static final String PROBLEM_GENERIC_STRING_MD5 = "0f607264fc6318a92b9e13c65db7cd3c";
    /**
     * getIMEI rejects any IMEI that starts with this prefix.
     */
    private static final String PROBLEM_IMEI_SAMSUNG_CHANGE_ROM = "004999";
    private static final String PROBLEM_MAC_DEFAULT_ANDROID_6 = "02:00:00:00:00:00";
    private static final String PROBLEM_MAC_DEFAULT_EMULATORS = "00:00:00:00:00:00";
    private static final String TABLET = "tablet";
    private static String TAG = "BDUtils";
    /**
     * Fixed at class load from isDebugBuild, which returns false, so DEBUG is false and verbose
     * logging starts off until setVerboseLogging is called.
     */
    public static final boolean DEBUG = isDebugBuild();
    protected static boolean VERBOSE_LOGGING = DEBUG;

    /**
     * When set, writeLog sends every chunk here instead of to logcat.
     */
    private static Logger mLogger = null;

    public static class Permissions {
        private static final String BCAST_ACTION = "com.lantavia.PERM_BROADCAST";
        private static final String CALL_INFO = "CALL_LOCATION";
        private static final String DBG_TAG = "BMS_PERMISSIONS";
        private static final String EXTRA_INFO = "EXTRA_INFO";
        private static final String PERM_NAME = "PERM_NAME";
        private static final String PERM_STATUS = "PERM_STATUS";

        /**
         * Does nothing unless DEBUG is true. It finds the first stack frame outside helper and
         * framework code, then broadcasts the permission name, its status, that location and any
         * extra info in-process, and logs a summary.
         */
        public static void broadcastEvent(Context context, String permission, boolean granted, String extraInfo) {
            if (context != null && DEBUG) {
                StackTraceElement[] st = Thread.currentThread().getStackTrace();
                int i = 0;
                // The earliest frames belong to the runtime and Thread.getStackTrace itself, so
                // they are skipped along with this class's own frames.
                while (i < st.length && skipToCaller(st[i])) {
                    i++;
                }
                StackTraceElement caller = st[i];
                String callerLocation = caller != null ? caller.toString() : "<unknown>";
                Intent intent = new Intent(BCAST_ACTION);
                intent.putExtra(PERM_NAME, permission);
                intent.putExtra(PERM_STATUS, granted);
                intent.putExtra(CALL_INFO, callerLocation);
                if (extraInfo != null) {
                    intent.putExtra(EXTRA_INFO, extraInfo);
                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                StringBuilder sb = new StringBuilder();
                sb.append("Permission status in ");
                sb.append(callerLocation);
                sb.append(" : ");
                sb.append(permission);
                sb.append(" = ");
                sb.append(granted);
                BDUtils.logDebugDebug(DBG_TAG, sb.toString());
            }
        }

        // Skips framework and helper frames to find the code that asked for the permission
        private static boolean skipToCaller(StackTraceElement elem) {
            String className = elem.getClassName();
            String methodName = elem.getMethodName();
            return className.startsWith("java.lang") || className.startsWith("com.bd.android.shared.BDUtils$Permissions") || className.startsWith("dalvik.system") || (className.contains("GeoLocationManager") && methodName.contains("getLocation"));
        }
    }

    public interface Logger {
        void writeLog(int priority, String tag, String msg);
    }

    /**
     * Returns null for a null context; otherwise it returns the system's Android ID setting as
     * stored.
     */
    public static String getAndroidID(Context context) {
        if (context == null) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), "android_id");
    }

    /**
     * Prefers a stored ID that is non-empty and not one of the two rejected digests. For the lab
     * server it checks the lab ID first and then the regular ID. When none qualifies, a fresh
     * random hash is stored as the lab ID, and the regular ID is regenerated and stored as well
     * only when useForLabServer is false. A null useForLabServer throws on unboxing.
     */
    public static String getDeviceIDmd5(Context context, Boolean useForLabServer) {
        if (context == null) {
            return null;
        }
        SettingsManager sm = SettingsManager.initialize(context);
        String deviceId = sm.getDeviceID();
        String labID = sm.getLabDeviceID();
        if (useForLabServer) {
            if (!TextUtils.isEmpty(labID) && !labID.equalsIgnoreCase(PROBLEM_EMPTY_STRING_MD5) && !labID.equalsIgnoreCase(PROBLEM_GENERIC_STRING_MD5)) {
                return labID;
            }
            if (!TextUtils.isEmpty(deviceId) && !deviceId.equalsIgnoreCase(PROBLEM_EMPTY_STRING_MD5) && !deviceId.equalsIgnoreCase(PROBLEM_GENERIC_STRING_MD5)) {
                return deviceId;
            }
        } else if (!TextUtils.isEmpty(deviceId) && !deviceId.equalsIgnoreCase(PROBLEM_EMPTY_STRING_MD5) && !deviceId.equalsIgnoreCase(PROBLEM_GENERIC_STRING_MD5)) {
            return deviceId;
        }
        String testD = getRandomEncryptedUUID();
        sm.setLabDeviceID(testD);
        if (!useForLabServer) {
            deviceId = getRandomEncryptedUUID();
            sm.setDeviceID(deviceId);
        }
        // Returns the newly generated value that matches the requested kind.
        return !useForLabServer.booleanValue() ? deviceId : testD;
    }

    /**
     * The address from WifiInfo is replaced by a scan of network interfaces when it is null or a
     * known placeholder; either source may still yield null.
     */
    public static String getDeviceMacAddress(Context context) {
        if (context == null) {
            return null;
        }
        String mac = null;
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager != null) {
            WifiInfo wInfo = manager.getConnectionInfo();
            if (wInfo != null) {
                mac = wInfo.getMacAddress();
                StringBuilder sb = new StringBuilder();
                sb.append("mac V1: ");
                sb.append(mac);
                logDebugDebug(TAG, sb.toString());
            }
        }
        if (mac == null || isFakeMacAddress(mac)) {
            mac = getDeviceMacAddressV2();
            StringBuilder sb2 = new StringBuilder();
            sb2.append("mac V2: ");
            sb2.append(mac);
            logDebugDebug(TAG, sb2.toString());
        }
        return mac;
    }

    /**
     * Returns the hardware address of the interface named wlan0 as colon-separated uppercase hex,
     * or null when there is no such interface, no address, or any exception.
     */
    private static String getDeviceMacAddressV2() {
        try {
            for (NetworkInterface netInt : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (netInt.getName().equalsIgnoreCase("wlan0")) {
                    byte[] macBytes = netInt.getHardwareAddress();
                    if (macBytes == null) {
                        return null;
                    }
                    StringBuilder res1 = new StringBuilder();
                    for (byte valueOf : macBytes) {
                        // Formatter prints a negative Byte as unsigned, so byte -1 becomes "FF:";
                        // bytes {0x1A, -1} build "1A:FF:".
                        res1.append(String.format("%02X:", new Object[]{Byte.valueOf(valueOf)}));
                    }
                    // Strips the trailing colon; an empty address array yields an empty string.
                    if (res1.length() > 0) {
                        res1.deleteCharAt(res1.length() - 1);
                    }
                    return res1.toString();
                }
            }
        } catch (Exception ex) {
            StringBuilder sb = new StringBuilder();
            sb.append("Method getDeviceMacAddressV2 threw exception: ");
            sb.append(ex.toString());
            logDebugError(TAG, sb.toString());
        }
        return null;
    }

    public static String getDeviceType(Context context) {
        return isTablet(context) ? TABLET : PHONE;
    }

    public static String getIMEI(Context context) {
        // Above API 28 the IMEI is not queried at all.
        if (Build.VERSION.SDK_INT > 28) {
            return null;
        }
        TelephonyManager mTelephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (mTelephonyMgr == null) {
            return null;
        }
        // -1 is PackageManager.PERMISSION_DENIED; both branches report the check result before
        // going on.
        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_PHONE_STATE") == -1) {
            Permissions.broadcastEvent(context, "android.permission.READ_PHONE_STATE", false, null);
            return null;
        }
        Permissions.broadcastEvent(context, "android.permission.READ_PHONE_STATE", true, null);
        String imei = mTelephonyMgr.getDeviceId();
        if (imei == null || imei.startsWith(PROBLEM_IMEI_SAMSUNG_CHANGE_ROM)) {
            return null;
        }
        return imei;
    }

    /**
     * Any exception from the package manager is swallowed and gives null.
     */
    public static String getInstallSource(Context context) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) {
            return null;
        }
        try {
            return packageManager.getInstallerPackageName(context.getPackageName());
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Fills a missing part from the other part; language "" with country "DE" gives "de-DE", and
     * language "fr" with country "" and an underscore separator gives "fr_FR". Returns null only
     * when both parts are empty.
     */
    public static String getLocaleDevice(boolean separatorUnderscore) {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        if (language.length() == 0 && country.length() == 0) {
            return null;
        }
        if (language.length() == 0) {
            language = country.toLowerCase(Locale.ENGLISH);
        }
        if (country.length() == 0) {
            country = language.toUpperCase(Locale.ENGLISH);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(language);
        sb.append(separatorUnderscore ? "_" : "-");
        sb.append(country);
        return sb.toString();
    }

    /**
     * Falls back to US English in the requested separator style.
     */
    public static String getNonNullLocaleDevice(boolean separatorUnderscore) {
        String locale = getLocaleDevice(separatorUnderscore);
        if (TextUtils.isEmpty(locale)) {
            return separatorUnderscore ? "en_US" : "en-US";
        }
        return locale;
    }

    /**
     * Hex MD5 of a random UUID, or an empty string if MD5 is unavailable.
     */
    private static String getRandomEncryptedUUID() {
        return BDHashing.make_hash("MD5", UUID.randomUUID().toString(), false);
    }

    /**
     * -1 means no context, no package manager, no package info or an unknown package name.
     */
    public static int getRunningAppVersionCode(Context context) {
        if (context == null) {
            return -1;
        }
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                return -1;
            }
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            if (packageInfo == null) {
                return -1;
            }
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /**
     * "UNKNOWN" is returned for a null context or an unknown package; a null package manager would
     * throw instead.
     */
    public static String getRunningAppVersionName(Context context) {
        String version = "UNKNOWN";
        if (context == null) {
            return version;
        }
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            StringBuilder sb = new StringBuilder();
            sb.append("getAppVersionName(..) ");
            sb.append(ex.getMessage());
            logDebugError("BDUtils", sb.toString());
            return version;
        }
    }

    public static int getSDKversion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Expects the bundle's app_fields value to be a JSON string holding a connect_target object. A
     * missing app_fields, malformed JSON or missing connect_target gives null, as does a missing
     * app_id. A null bundle throws.
     */
    public static String getTargetAppId(Bundle targetPayload) {
        String appFields = targetPayload.getString("app_fields");
        if (appFields == null) {
            return null;
        }
        try {
            return new JSONObject(appFields).getJSONObject("connect_target").optString("app_id", null);
        } catch (JSONException e) {
            return null;
        }
    }

    private static boolean isDebugBuild() {
        return false;
    }

    /**
     * Exact, case-sensitive comparison against the two placeholder addresses.
     */
    private static boolean isFakeMacAddress(String mac) {
        if (mac.equals(PROBLEM_MAC_DEFAULT_EMULATORS) || mac.equals("02:00:00:00:00:00")) {
            return true;
        }
        return false;
    }

    /**
     * A network that is still connecting also counts as on.
     */
    public static boolean isInternetOn(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean z = false;
        if (connectivityManager == null) {
            return false;
        }
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            z = true;
        }
        return z;
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }

    public static boolean isTablet(Context context) {
        // The answer comes from a boolean resource, so it follows whichever resource qualifier the
        // device matches.
        return context.getResources().getBoolean(R.bool.IS_TABLET);
    }

    public static boolean isVerboseLoggingEnabled() {
        return VERBOSE_LOGGING;
    }

    // Logcat truncates long messages, so they are written in chunks
    private static void largeLog(int priority, String Tag, String msg) {
        // A 4500-character message is written as chunks of 2000, 2000 and 500 characters, in
        // order, under the same tag and priority.
        if (msg.length() > 2000) {
            writeLog(priority, Tag, msg.substring(0, 2000));
            largeLog(priority, Tag, msg.substring(2000));
            return;
        }
        writeLog(priority, Tag, msg);
    }

    public static void logDebugDebug(String Tag, String msg) {
        // Dropped unless verbose logging is on, and a null tag becomes "Lantavia". Priority 3
        // is Log.DEBUG.
        if (VERBOSE_LOGGING) {
            if (Tag == null) {
                Tag = "Lantavia";
            }
            largeLog(3, Tag, msg);
        }
    }

    /**
     * Same gating and tag default as logDebugDebug, at priority 6, Log.ERROR.
     */
    public static void logDebugError(String Tag, String msg) {
        if (VERBOSE_LOGGING) {
            if (Tag == null) {
                Tag = "Lantavia";
            }
            largeLog(6, Tag, msg);
        }
    }

    /**
     * Priority 4 is Log.INFO.
     */
    public static void logDebugInfo(String Tag, String msg) {
        if (VERBOSE_LOGGING) {
            if (Tag == null) {
                Tag = "Lantavia";
            }
            largeLog(4, Tag, msg);
        }
    }

    /**
     * Priority 2 is Log.VERBOSE.
     */
    public static void logDebugVerbose(String Tag, String msg) {
        if (VERBOSE_LOGGING) {
            if (Tag == null) {
                Tag = "Lantavia";
            }
            largeLog(2, Tag, msg);
        }
    }

    /**
     * Writes a debug log, then passes the message to the reporter returned by
     * SharedUtils.getCrashReporter, if there is one.
     */
    public static void logToFirebase(ICrashReporter crashReporterCompat, String message) {
        logDebugDebug("crash-upload-temp", message);
        if (SharedUtils.getCrashReporter() != null) {
            SharedUtils.getCrashReporter().log(message);
        }
    }

    /**
     * Takes any priority, and passes when either DEBUG or VERBOSE_LOGGING is true.
     */
    public static void logToLogcat(int priority, String Tag, String msg) {
        if (DEBUG || VERBOSE_LOGGING) {
            if (Tag == null) {
                Tag = "Lantavia";
            }
            largeLog(priority, Tag, msg);
        }
    }

    /**
     * Lowercases the ID and maps a null result, such as from a null context, to an empty string.
     */
    public static String optDeviceIdMd5(Context context, Boolean useForLabServer) {
        String deviceId = getDeviceIDmd5(context, useForLabServer);
        return deviceId != null ? deviceId.toLowerCase(Locale.ENGLISH) : "";
    }

    public static void removeCustomLogger() {
        mLogger = null;
    }

    public static void reportToFirebase(ICrashReporter crashReporterCompat, Throwable th) {
        // A null reporter drops the throwable silently.
        if (crashReporterCompat != null) {
            crashReporterCompat.report(th);
        }
    }

    public static void setCustomLogger(Logger logger) {
        mLogger = logger;
    }

    /**
     * Takes effect at once for every logDebug method and for logToLogcat.
     */
    public static void setVerboseLogging(boolean enabled) {
        VERBOSE_LOGGING = enabled;
    }

    private static void writeLog(int priority, String Tag, String msg) {
        if (mLogger != null) {
            mLogger.writeLog(priority, Tag, msg);
        } else {
            Log.println(priority, Tag, msg);
        }
    }
}
