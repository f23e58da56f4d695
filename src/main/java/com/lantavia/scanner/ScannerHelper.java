/*
 * Keeps the scanner choice and scan bookkeeping in the SharedPreferences file scanner_to_use.xml,
 * and exchanges device data with the cloud about them. persistScanStarted and persistScanStopped
 * raise and lower a counter, so a value above zero from getIncompleteScans means starts without a
 * matching stop. resetIncompleteScans clears it, and these counter methods and the saved-version
 * read all lock scanCounterMutex. queryScannerToUseSync sends device data as JSON in a control
 * request and stores the scanner type the reply names, which getScannerToUse reads back.
 * reportFallbackSync sends similar JSON, with a version and a nested exception tree, as a fallback
 * request; reportFallback and reportFallbackAsync run it on a new thread.
 */
package com.lantavia.scanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.crash.ICrashReporter;
import com.lantavia.antimalware.falx.BDAVSDK;
import com.lantavia.antimalware.falx.cloudcom.FalxCloudComm;
import com.lantavia.antimalware.falx.cloudcom.NimbusBinaryRequest;
import com.lantavia.antimalware.falx.cloudcom.NimbusBinaryResponse;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.util.Locale;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScannerHelper {

    private static final String TAG = ScannerHelper.class.getSimpleName();
    private static final boolean DEBUG = false;
    /**
     * Serializes each read-modify-write of the counter. Without it, two threads could read the
     * same count and one increment or decrement would be lost. The version read shares the same
     * lock.
     */
    private static final Object scanCounterMutex = new Object();
    public static final String KEY_SCAN_COUNTER = "key_scan_counter";

    public static final String SCANNER_PREF_FILE = "scanner_to_use.xml";
    public static final String KEY_SCANNER_TYPE = "key_scanner";
    public static final String KEY_BDCORE_VERSION = "key_bdcore_version";

    public static final String SCANNER_FALX = "falx";
    public static final String SCANNER_LEGACY = "legacy";

    /**
     * Limits annotated ints to these three values at lint time only; SOURCE retention gives it no
     * runtime effect.
     */
    @IntDef({USE_LEGACY_SCANNER, USE_FALX_SCANNER, USE_SCANNER_UNDECIDED})
    @Retention(RetentionPolicy.SOURCE)
    public @interface ScannerToUse {
    }

    public static final int USE_LEGACY_SCANNER = 0;
    /**
     * Returned by getScannerToUse when no type has been stored yet, so a fresh install reads
     * USE_FALX_SCANNER, which is 1.
     */
    public static final int DEFAULT_SCANNER = ScannerHelper.USE_FALX_SCANNER;
    public static final int USE_FALX_SCANNER = 1;
    /**
     * The cloud's own "don't know" answer is -1 too, but queryScannerToUseSync never stores it.
     */
    public static final int USE_SCANNER_UNDECIDED = -1;

    /**
     * Copies Build.SUPPORTED_ABIS into a JSON array in the order the platform lists them; both
     * cloud payloads send it under key a.
     */
    private static JSONArray getCPUABI() {
        JSONArray array = new JSONArray();

        String abis[] = Build.SUPPORTED_ABIS;

        for (String abi : abis) {
            array.put(abi);
        }

        return array;
    }

    /**
     * Returns 0 when the key has never been written or right after resetIncompleteScans.
     */
    public static int getIncompleteScans(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE);

        synchronized (scanCounterMutex) {
            return prefs.getInt(KEY_SCAN_COUNTER, 0);
        }
    }

    /**
     * Version saved by the latest persistScanStarted call that had a non-empty one, or null if
     * none did. reportFallbackSync uses it when its caller gives no version.
     */
    private static String getLastBDCoreVersionUsed(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE);

        synchronized (scanCounterMutex) {
            return prefs.getString(KEY_BDCORE_VERSION, null);
        }
    }

    /**
     * Read without the lock, since the type is written by a single put in queryScannerToUseSync or
     * saveScannerToUse.
     */
    @ScannerToUse
    public static int getScannerToUse(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE);
        // default scanner to use is FALX
        return prefs.getInt(ScannerHelper.KEY_SCANNER_TYPE, DEFAULT_SCANNER);
    }

    /**
     * Jsonify an exception AND its causes if they exist
     *
     * @param ex exception to jsonify
     * @return the exception as a jsonobject
     * example:
     * "ex": {
     * "n": "org.json.JSONException",
     * "m": "bad json after parse",
     * "s":
     * [
     * "org.json.JSONObject.parse(JSONObject.java:34)",
     * "org.json.JSONObject.<init>(JSONObject.java:58)",
     * "com.bd.calamity.Calamity.doIt"
     * ],
     * "c": {
     * ...
     * }
     * }
     * <p>
     * "ex": null if ex == null
     * <p>
     * where
     * n is exception class name
     * m is exception message
     * s is the stack trace
     * c is the cause exception
     */
    private static JSONObject jsonifyException(@Nullable Throwable ex) throws JSONException {
        // A null cause ends the recursion. For the top-level exception, a null result makes the
        // caller leave out the ex key.
        if (ex == null)
            return null;

        JSONObject jsonObject = new JSONObject();

        jsonObject.put("n", ex.getClass().getName());

        String exceptionMessage = ex.getMessage();
        // JSONObject.put with a null value removes the key, so m is absent when the message is
        // null.
        jsonObject.put("m", exceptionMessage);

        // jsonify stack trace, if it exists
        StackTraceElement[] stackTraceElements = ex.getStackTrace();
        if (stackTraceElements != null) {
            JSONArray stackTrace = new JSONArray();

            for (StackTraceElement element : stackTraceElements) {
                stackTrace.put(element.toString());
            }

            jsonObject.put("s", stackTrace);
        }

        // now recursively process the ex's causes
        JSONObject causedBy = jsonifyException(ex.getCause());
        // Each level nests its cause under c. For example, A caused by B caused by C gives A.c = B
        // and B.c = C, and C has no c key.
        if (causedBy != null) {
            jsonObject.put("c", causedBy);
        }

        return jsonObject;
    }

    /**
     * Increments the counter and records the version only when it is non-null and non-empty. An
     * empty version keeps the previously saved one.
     */
    public static void persistScanStarted(@NonNull Context context, String version) {
        boolean saveVersion = version != null && !version.isEmpty();

        SharedPreferences prefs = context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE);

        synchronized (scanCounterMutex) {
            int count = prefs.getInt(KEY_SCAN_COUNTER, 0);
            count++;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(KEY_SCAN_COUNTER, count);
            if (saveVersion)
                editor.putString(KEY_BDCORE_VERSION, version);

            // The count and the version go through one editor, so they are applied together. apply
            // updates the in-memory preferences at once, so the next read under the lock sees the
            // new count.
            editor.apply();
        }
    }

    /**
     * Undoes one persistScanStarted. For example, start, start, stop leaves the count at 1.
     */
    public static void persistScanStopped(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE);

        synchronized (scanCounterMutex) {
            int count = prefs.getInt(KEY_SCAN_COUNTER, 0);
            count--;

            prefs.edit().putInt(KEY_SCAN_COUNTER, count).apply();
        }
    }

    /**
     * Queries the cloud for the scanner to use
     *
     * @param context Application context
     */
    @SuppressLint("CommitPrefEdits")
    public static void queryScannerToUseSync(@NonNull Context context, ICrashReporter crashReporter) {
        // Payload keys: d is the lowercased device ID hash when available, a the ABI list, v the
        // app version code, p the package name, fv the BDAVSDK version, dm the device model. A
        // JSONException aborts before any network call and is only logged and reported through
        // crashReporter.
        JSONObject jsonObject = new JSONObject();

        String devIdMd5 = BDUtils.getDeviceIDmd5(context, true);
        try {
            if (devIdMd5 != null) {
                jsonObject.put("d", devIdMd5.toLowerCase(Locale.ENGLISH));
            }
            jsonObject.put("a", getCPUABI());
            jsonObject.put("v", BDUtils.getRunningAppVersionCode(context));
            jsonObject.put("p", context.getPackageName());

            BDUtils.logDebugInfo(TAG, "queryScannerToUseSync: getFalxVersion=" + BDAVSDK.getVersion());
            jsonObject.put("fv", BDAVSDK.getVersion());
            jsonObject.put("dm", Build.MODEL);

        } catch (JSONException ex) {
            BDUtils.logDebugError(TAG, Log.getStackTraceString(ex));
            BDUtils.reportToFirebase(crashReporter, ex);
            return;
        }

        String jsonString = jsonObject.toString();
        BDUtils.logDebugInfo("Nimbus", "queryScannerToUseSync : " + jsonString);
        byte[] requestBytes = jsonString.getBytes();

        byte[] request = NimbusBinaryRequest.createControlRequest(requestBytes);
        // A single request is sent and the reply is read when queryCloud returns, so only
        // responses[0] is decoded.
        NimbusBinaryResponse response = FalxCloudComm.queryCloud(context, new byte[][]{request}, FalxCloudComm.getNimbusService().getBytes(), FalxCloudComm.getNimbusHost(context));

        JSONObject responseObject = null;

        // Only HTTP 200 is decoded; any other status is reported and leaves the stored scanner
        // type unchanged.
        if (response.statusCode == HttpURLConnection.HTTP_OK) {
            byte[] responseBinary = response.responses[0];
            responseObject = NimbusBinaryResponse.decodeCRTLResponse(responseBinary);
        } else {
            BDUtils.reportToFirebase(crashReporter, new RuntimeException("error on cloud query, not taking any decision, error=" + response.statusCode));
        }

        // A null decode result takes the same no-decision path as a non-200 status.
        if (responseObject != null) {
            // we got a response from the cloud, let's parse it
            int serverSaysIsFalx = responseObject.optInt("f", -1);

            // Any value other than -1 is stored unchanged, and the log names legacy only for 0.
            // For example, f=1 stores USE_FALX_SCANNER and records the query time.
            if (serverSaysIsFalx != -1) {
                // if we get -1,that means we don't know
                String infoStr = "cloud says to use scanner: " + ((serverSaysIsFalx == 0) ? SCANNER_LEGACY : SCANNER_FALX);
                BDUtils.logDebugInfo("INS", infoStr);
                context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE).edit().putInt(KEY_SCANNER_TYPE, serverSaysIsFalx).apply();
                // The timestamp moves only when a decision was stored, not on every successful
                // query.
                SettingsManager.getInstance(context).setLastQueryScannerToUseTimestamp(DateTimeUtils.currentTimeMillis());
            }

            //regardless of the cloud's scanner decision, we should still handle the control response
            BDAVSDK.handleCtrl(context, responseObject, crashReporter);

        } else {
            BDUtils.logDebugInfo("INS", "error on cloud query, not taking any decision.");
        }
    }

    /**
     * Returns at once after starting an unnamed thread. The version is passed as null, so
     * reportFallbackSync falls back to the last saved one.
     */
    public static void reportFallback(final Context ctx, final Throwable ex, final String message, ICrashReporter crashReporter) {
        Thread t = new Thread(() -> reportFallbackSync(ctx, null, ex, message, crashReporter));
        t.start();
    }

    /**
     * Like reportFallback but with no exception or message, so the report has neither ex nor m.
     */
    public static void reportFallbackAsync(final Context ctx, ICrashReporter crashReporter) {
        Thread t = new Thread(() -> reportFallbackSync(ctx, null, null, null, crashReporter));
        t.start();
    }

    /**
     * Builds the fallback JSON, sends it in one fallback request and then checks only the HTTP
     * status. It runs on the calling thread until queryCloud returns.
     */
    public static void reportFallbackSync(final Context context, String version, Throwable ex, String message, ICrashReporter crashReporter) {
        BDUtils.logDebugDebug("fallback", "reporting fallback");

        JSONObject jsonObject = new JSONObject();

        JSONObject exception;
        JSONArray cpuabi;

        // The version is chosen in order: the argument if non-empty, else the last version saved
        // by persistScanStarted, else the fixed placeholder text.
        if (version == null || version.isEmpty()) {
            version = getLastBDCoreVersionUsed(context);
            if (version == null)
                version = "unknown bdcore version";
        }

        try {
            exception = jsonifyException(ex);
            cpuabi = getCPUABI();

            // av joins the package name and version code with an underscore; for example, package
            // p with code 42 gives p_42.
            jsonObject.put("av", context.getApplicationContext().getPackageName() + "_" + BDUtils.getRunningAppVersionCode(context));
            // putOpt skips a null message, so m is left out rather than sent as null.
            jsonObject.putOpt("m", message);
            jsonObject.put("t", System.currentTimeMillis());
            jsonObject.put("v", version);

            String md5 = BDUtils.getDeviceIDmd5(context, true);
            if (md5 != null) {
                jsonObject.put("d", md5.toLowerCase(Locale.ENGLISH));
            }
            jsonObject.put("a", cpuabi);

            BDUtils.logDebugInfo(TAG, "reportFallbackSync: getFalxVersion=" + BDAVSDK.getVersion());
            jsonObject.put("fv", BDAVSDK.getVersion());
            jsonObject.put("dm", Build.MODEL);
            jsonObject.put("os", Build.VERSION.SDK_INT);

            // ex is present only when an exception was passed in.
            if (exception != null)
                jsonObject.put("ex", exception);
        } catch (JSONException exc) {
            BDUtils.logDebugError(TAG, Log.getStackTraceString(exc));
            BDUtils.reportToFirebase(crashReporter, exc);
            return;
        }


        String jsonString = jsonObject.toString();
        byte[] bytes = jsonString.getBytes();

        byte[] request = NimbusBinaryRequest.createFallbackRequest(bytes);
        NimbusBinaryResponse response = FalxCloudComm.queryCloud(context, new byte[][]{request}, FalxCloudComm.getNimbusService().getBytes(), FalxCloudComm.getNimbusHost(context));

        // A non-200 status is reported with its code and error text and also logged; nothing is
        // retried.
        if (response.statusCode == HttpURLConnection.HTTP_OK) {
            NimbusBinaryResponse.decodeCRTLResponse(response.responses[0]);
        } else {
            // error from cloud for whatever reasons
            BDUtils.reportToFirebase(crashReporter, new RuntimeException("reportFallbackSync cloud said ERROR(" + response.statusCode + "): " + response.error));
            BDUtils.logDebugDebug("fallback", "cloud said ERROR(" + response.statusCode + "): " + response.error);
        }
    }

    /**
     * Sets the counter to 0 whatever its value, under the same lock as the increments and
     * decrements.
     */
    public static void resetIncompleteScans(@NonNull Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE);
        synchronized (scanCounterMutex) {
            prefs.edit().putInt(KEY_SCAN_COUNTER, 0).apply();
        }
    }

    /**
     * Overwrites whatever type the cloud stored. Apart from the lint-time ScannerToUse annotation,
     * nothing checks the value.
     */
    public static void saveScannerToUse(@NonNull Context context, @ScannerToUse int scanner) {
         context.getSharedPreferences(SCANNER_PREF_FILE, Context.MODE_PRIVATE)
                .edit()
                .putInt(KEY_SCANNER_TYPE, scanner)
                .apply();
    }
}
