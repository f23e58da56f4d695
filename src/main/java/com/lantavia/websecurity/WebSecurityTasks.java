/*
 * Checks visited URLs one at a time on a single background thread. checkOnChangeUrl queues the
 * work. The synchronous path normalises the URL and consults the WebSecuritySQL whitelist cache.
 * It then either reports a cached clean result or asks the cloud "url/status" endpoint, caching
 * clean domains that are not grey. Results go out through Utils.sendBroadcast and the optional
 * IScannedUrlListener. initialize must precede getInstance, and WebSecuritySQL.create must precede
 * initialize, since the constructor keeps whatever WebSecuritySQL.getInstance returns then.
 */
package com.lantavia.websecurity;

import android.content.Context;
import android.text.TextUtils;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.cloudcom.BdCloudComm;
import com.bd.android.shared.cloudcom.BdCloudCommResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTimeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class
 */
public class WebSecurityTasks {
    private static final String TAG = WebSecurityTasks.class.getSimpleName();

    private Context mContext = null;
    private static WebSecurityTasks mInstance = null;
    private ArrayList<Integer> mResultCleanUrl;
    /**
     * Single-thread executor, so queued checks run in submission order and never concurrently.
     */
    private Executor mThreadExecutor = null;
    private WebSecuritySQL mDb = null;

    private WebSecurityTasks(Context context) {
        mContext = context;
        mDb = WebSecuritySQL.getInstance();
        mResultCleanUrl = Utils.getResultCleanUrl();
        mThreadExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Needs a prior initialize. shutdownNow interrupts a running check and discards queued ones,
     * and afterwards getInstance throws until initialize is called again. The cast holds because
     * newSingleThreadExecutor returns an ExecutorService.
     */
    public static void dispose() {
        ((ExecutorService) mInstance.mThreadExecutor).shutdownNow();
        mInstance.mThreadExecutor = null;
        mInstance.mResultCleanUrl = null;
        mInstance.mDb = null;
        mInstance.mContext = null;
        mInstance = null;
    }

    public static WebSecurityTasks getInstance() {
        if (mInstance == null) {
            throw new NotInitializedException("WebSecurityTasks has not been initialized");
        }
        return mInstance;
    }

    /**
     * Later calls keep the first instance and its context.
     */
    public static void initialize(Context context) {
        if(mInstance == null) {
            mInstance = new WebSecurityTasks(context);
        }
    }

    public class CheckOnChangeURL implements Runnable {
        private ResultInfo mResultInfo;
        private IScannedUrlListener mCallback;
        public CheckOnChangeURL(ResultInfo resultInfo, IScannedUrlListener callback) {
            mResultInfo = resultInfo;
            mCallback = callback;
        }

        @Override
        public void run() {
            checkOnChangeUrlSync(mResultInfo, mCallback);
        }
    }

    /**
     * Builds a clean result without a network request: HTTP_OK, the shared clean-result list, and
     * categories split on commas. That split reverses the TextUtils.join used when caching, so
     * "a,b" gives [a, b]. When nothing is cached, categories keeps whatever the caller set.
     */
    private void sendCleanURLFromDatabase(String sUrl, ResultInfo info) {
        String categories;
        String sDomain = Utils.getDomainFromUrl(sUrl);

        categories = mDb.getCategoriesForUrlOrDomain(sUrl, sDomain);
        if (categories != null) {

            info.categories = new ArrayList<String>(Arrays.asList(categories.split(",")));

        }
        // result connection
        info.resultConnection = HttpURLConnection.HTTP_OK;
        // scanned url
        info.sUrl = sUrl;
        // result of url
        info.resultUrl = mResultCleanUrl;

        Utils.sendBroadcast(mContext, info);
    }

    /**
     * No callback or broadcast happens when the response is null, its code is not 200, or its JSON
     * body is missing. In those cases only sUrl and possibly resultConnection are filled in.
     */
    private void sincronSendUrlToCloud(String sUrl, ResultInfo info, IScannedUrlListener callback) {
        JSONObject urlObj = new JSONObject();
        try {
            // A JSONException is only logged, and the request is still sent.
            urlObj.put("url", sUrl);
        } catch (JSONException e) {
            BDUtils.logDebugError(null,
                    "WebSecuritySDK - WebSecurityService$CheckingThread - doInBackground: "
                            + e.toString());
        }
        BdCloudComm cloudConn = new BdCloudComm();
        BdCloudCommResponse response = cloudConn.request("url/status",
                urlObj);

        info.sUrl = sUrl;

        if (response != null) {
            // result connection
            info.resultConnection = response.getHttpResponseCode();
            // if i received a valid response
            if (info.resultConnection == HttpURLConnection.HTTP_OK) {
                JSONObject jsonResponse = response.getJsonRpcResponse();
                if (jsonResponse == null) {
                    return;
                }
                // result of url
                info.resultUrl = Utils.getStatusUrl(jsonResponse);
                // categories
                info.categories = Utils.getCategoriesForUrl(jsonResponse);

                // A status list containing 1 is treated as clean; any other list reports an
                // infected URL.
                if (info.resultUrl.contains(1)) {
                    // optBoolean returns false when the key is absent, so a response without it is
                    // cached too.
                    if (!jsonResponse
                            .optBoolean("domain_grey")) {
                        String sDomain = Utils.getDomainFromUrl(sUrl);
                        String sPhoneNumber = " ";
                        String sCategoriesList = TextUtils.join(",",
                                info.categories);

                        long lTimeStamp = DateTimeUtils.currentTimeMillis();
                        // The URL column gets a single space, so later lookups find this row only
                        // through its DOMAIN, which covers every URL on that domain for 30
                        // minutes.
                        mDb.insertUrlInWhiteList(sPhoneNumber, sDomain, sCategoriesList,
                                lTimeStamp);
                    }

                    if (callback != null) {
                        callback.onCleanUrl(sUrl);
                    }
                } else {
                    if (callback != null) {
                        callback.onDetectInfectedUrl(sUrl);
                    }
                }
                Utils.sendBroadcast(mContext, info);
            }
        }

    }

    public void checkOnChangeUrl(final ResultInfo resultInfo,
            final IScannedUrlListener callback) {
        mThreadExecutor.execute(new CheckOnChangeURL(resultInfo, callback));
    }

    public void checkOnChangeUrlSync(final ResultInfo resultInfo,
            final IScannedUrlListener callback) {
        if (resultInfo.sUrl == null) {
            return;
        }
        // A null result from decoding ends the check with no callback.
        String sUrlToClean = Utils.decodeString(resultInfo.sUrl);

        if (sUrlToClean == null) {
            return;
        }
        if (!Utils.isValidUrl(sUrlToClean)) {
            sUrlToClean = "http://" + sUrlToClean;
        }

        BDUtils.logDebugDebug(TAG, "urlToVerify: " + resultInfo.sUrl);
        // Without this license module nothing is checked, and neither the callback nor a broadcast
        // fires.
        if (LicenseActivator.getInstance().moduleOK(32)) {
            String sDomain = Utils.getDomainFromUrl(sUrlToClean);
            BDUtils.logDebugDebug(
                    "WebSecurityService",
                    "LOG_GEO: DOMENIU DIN URL : " + sUrlToClean + " ESTE : "
                            + sDomain);
            boolean isSafe = mDb.isInWhiteList(sUrlToClean, sDomain);

            if (!isSafe) {
                BDUtils.logDebugDebug("WebSecurityService",
                        "LOG_GEO: DE TRIMIS URL LA SCANARE: " + sUrlToClean);

                sincronSendUrlToCloud(sUrlToClean, resultInfo, callback);
            } else {
                BDUtils.logDebugDebug("WebSecurityService",
                        "LOG_GEO: TRIMIT CLEAN DIN BAZA_DE_DATE: "
                                + sUrlToClean);
                // On a cache hit the broadcast goes out before onCleanUrl, while the cloud path
                // calls the listener first.
                sendCleanURLFromDatabase(sUrlToClean, resultInfo);

                if (callback != null) {
                    callback.onCleanUrl(sUrlToClean);
                }
            }
        }
    }
}
