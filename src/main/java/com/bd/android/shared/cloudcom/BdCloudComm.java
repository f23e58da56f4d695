/*
 * JSON-RPC client over a list of dispatch servers. The static initialize must run first: it
 * prepares the circuit breaker, the settings singleton and the client id. Each instance loads the
 * saved server list, or the validated default server when none is saved, and hands the list to its
 * wrapper. Most request methods first call refreshServers, which asks the config service at most
 * once per benchmark interval for a new interval and server list and saves both. Payloads are
 * built in JSON-RPC 2.0 form, and the async variants run the refresh and the request off the
 * calling thread.
 */
package com.bd.android.shared.cloudcom;

import android.content.Context;
import android.os.AsyncTask;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.cloudguardian.CircuitBreaker;
import com.bd.android.shared.crash.ICrashReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.core.util.Pair;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BdCloudComm {

    private static final String HTTPS_PREFIX = "https://";

    private static final String TAG = "DISPATCH";

    public static final String HEADER_CLIENT_ID = "X-Nimbus-ClientId";
    public static final String HEADER_UUID = "X-Nimbus-UUID";

    private static String NIMBUS_CLIENT_ID;

    static final int DEFAULT_TIMEOUT_SECONDS = 30;

    /**
     * Shared with the wrapper through setServers; readServers, refreshServers and setServerName
     * replace its contents.
     */
    private CopyOnWriteArrayList<String> mServerURLs = new CopyOnWriteArrayList<>();
    /**
     * Set by setServerName; once true, refreshServers no longer replaces the single custom server.
     */
    private boolean mUseCustomServer = false;

    private final BdCloudCommWrapper mBdCloudCommWrapper;

    private final BdCloudCommSettings mPrefs = BdCloudCommSettings.getInstance();

    private static ICrashReporter sReporter;

    /**
     * Mirrors the wrapper's retry flag. It also gates refreshServers and is passed to every file
     * upload.
     */
    private boolean mUseRetries;

    /**
     * Must be called before any use of the class.
     *
     * @param context used to get references to android prefs
     */
    public static void initialize(Context context, String clientId) {
        CircuitBreaker.init();
        BdCloudCommSettings.initialize(context);
        NIMBUS_CLIENT_ID = clientId;
    }

    public static void initialize(Context context, String clientId, ICrashReporter reporter) {
        initialize(context, clientId);
        sReporter = reporter;
    }

    public static String getNimbusClientId() {
        return NIMBUS_CLIENT_ID;
    }

    public static String getNimbusUUID() {
        return BdCloudCommSettings.getInstance().getNimbusUUID();
    }

    /**
     * The server list must be read before the wrapper gets it. setUseRetries comes last because it
     * also configures the wrapper.
     */
    public BdCloudComm() {
        readServers();
        mBdCloudCommWrapper = new BdCloudCommWrapper();
        mBdCloudCommWrapper.setServers(mServerURLs);
        setUseRetries(true);
    }

    public static String validateServerName(String defaultServer) {
        if ((defaultServer == null) || (defaultServer.isEmpty())) {
            defaultServer = "https://cloud.example";
        }

        if (!defaultServer.startsWith("http")) {
            defaultServer = HTTPS_PREFIX + defaultServer;
        }

        if (defaultServer.endsWith("/")) {
            defaultServer = defaultServer.substring(0, defaultServer.length() - 1);
        }

        return defaultServer;
    }

    public static String buildUserAgentHeader() {
        return CloudCommUtils.buildUserAgentHeader(BdCloudCommSettings.getInstance().getContext());
    }

    public static BdCloudCommWrapper getWrapper(BdCloudComm comm) {
        return comm.mBdCloudCommWrapper;
    }

    /**
     * Both reporter methods do nothing unless the three-argument initialize supplied a reporter.
     */
    public static void report(Throwable throwable) {
        if (sReporter != null) {
            sReporter.report(throwable);
        }
    }

    public static void reporterLog(String msg) {
        if (sReporter != null) {
            sReporter.log(msg);
        }
    }

    /**
     * Guarantees at least one server: a null or empty saved list yields just the validated default
     * server.
     */
    private void readServers() {
        List<String> dispatchList = mPrefs.getDispatchList();
        if (dispatchList == null) {
            mServerURLs = new CopyOnWriteArrayList<>();
        } else {
            mServerURLs = new CopyOnWriteArrayList<>(dispatchList);
        }
        if (mServerURLs.size() == 0) {
            mServerURLs.add(validateServerName(BdCloudCommSettings.getInstance().getDefaultServer()));
        }
    }

    /**
     * Goes straight to the uploader with the given URL, skipping the server list and
     * refreshServers.
     */
    public BdCloudCommResponse requestToNonDefaultUrl(String url, File file, String requestParam) {
        return BdUploadFile.getInstance().uploadFile(url, file, requestParam, mUseRetries);
    }

    public BdCloudCommResponse requestToNonDefaultUrl(String url, File file) {
        return BdUploadFile.getInstance().uploadFile(url, file, (String) null, mUseRetries);
    }

    private BdCloudCommResponse requestUploadFile(String service, File file, String requestParam) {
        BDUtils.logDebugDebug(TAG, "BdCloudComm requestUploadFile() call...");
        BdCloudCommResponse response = null;
        // Tries each server in list order and stops at the first HTTP 200. When no server returns
        // 200, the response from the last server tried is returned.
        for (String server : mServerURLs) {
            BDUtils.logDebugDebug(TAG, " Dispatch server, trying - " + server);
            String url = CloudCommUtils.createServiceURL(server, service);
            response = BdUploadFile.getInstance().uploadFile(url, file, requestParam, mUseRetries);
            if (response.getHttpResponseCode() == 200) {
                break;
            }
        }
        return response;
    }

    public void requestToNonDefaultUrlAsync(String url, File file, String requestParam, ResponseCallback callback) {
        BdUploadFile.getInstance().uploadFileAsync(url, file, requestParam, callback, mUseRetries);
    }

    public void requestToNonDefaultUrlAsync(String url, File file, ResponseCallback callback) {
        BdUploadFile.getInstance().uploadFileAsync(url, file, (String) null, callback, mUseRetries);
    }

    private void requestUploadFileAsync(String service, File file, String requestParam, ResponseCallback callback) {
        ArrayList<String> urls = new ArrayList<>();
        // Builds one service URL per server in list order, and the uploader receives the whole
        // list.
        for (String server : mServerURLs) {
            String url = CloudCommUtils.createServiceURL(server, service);
            urls.add(url);
        }
        BdUploadFile.getInstance().uploadFileAsync(urls, file, requestParam, callback, mUseRetries);
    }

    /**
     * Takes alternating keys and values, so build("a", 1, "b", 2) gives {"a":1,"b":2}. An odd
     * count returns an empty object, and a JSONException keeps only the pairs added before it.
     */
    private static JSONObject build(Object... objects) {
        JSONObject data = new JSONObject();
        if ((objects.length % 2) != 0) {
            return new JSONObject();
        }
        try {
            for (int i = 0; i < objects.length; i += 2) {
                data.put((String) objects[i], objects[i + 1]);
            }
        } catch (JSONException e) {
        }
        return data;
    }

    //When is not called is useRetries is false and the req is sent immediately
    public void refreshServers() {
        if (mUseRetries) {
            if (mUseCustomServer) {
                return;
            }
            long lastRefreshTime = mPrefs.getLastRefreshTime();
            // The gap is in seconds, and abs() treats a clock that moved backwards the same way.
            // Example: last refresh 100 s ago with an interval of 300 skips the refresh.
            if (Math.abs(DateTimeUtils.currentTimeMillis() - lastRefreshTime) / 1000 < mPrefs.getBenchmarkInterval()) {
                return;
            }
            BDUtils.logDebugDebug(TAG, "Servers set in BdCloudCommWrapper...");
            BdCloudCommResponse response = mBdCloudCommWrapper.request("bdnc/config", new JSONObject().toString());
            if ((response != null) && (response.getHttpResponseCode() == 200)) {
                JSONObject aggrigateResponse = response.getJsonRpcResponse();
                if (aggrigateResponse != null) {
                    try {
                        int benchmarkInterval = aggrigateResponse.getInt("benchmarkInterval");
                        BDUtils.logDebugDebug(TAG, " benchmarkInterval = " + benchmarkInterval);
                        // The interval is saved before the servers are read. A JSONException from
                        // the server list leaves the new interval in place but no new refresh
                        // time, so the next call asks the config service again.
                        mPrefs.setBenchmarkInterval(benchmarkInterval);
                        JSONArray array = aggrigateResponse.getJSONArray("servers");
                        if (array != null) {
                            BDUtils.logDebugDebug(TAG, "Loading backup server list... ");
                            if (mServerURLs == null) {
                                mServerURLs = new CopyOnWriteArrayList<>();
                            } else {
                                mServerURLs.clear();
                            }
                            // The validated default server always goes first. The config servers
                            // are validated, deduplicated among themselves, shuffled and appended
                            // after it, so the default is tried before the backups, which come in
                            // random order.
                            String defaultServer = validateServerName(BdCloudCommSettings.getInstance().getDefaultServer());
                            if (!mServerURLs.contains(defaultServer)) {
                                mServerURLs.add(defaultServer);
                            }
                            LinkedList<String> cleanServerList = new LinkedList<>();
                            for (int i = 0; i < array.length(); i++) {
                                String serverFromArray = array.getString(i);
                                serverFromArray = validateServerName(serverFromArray);
                                if (!cleanServerList.contains(serverFromArray)) {
                                    cleanServerList.add(serverFromArray);
                                    BDUtils.logDebugDebug(TAG, " server = " + serverFromArray);
                                }
                            }
                            Collections.shuffle(cleanServerList);
                            mServerURLs.addAll(cleanServerList);
                            mBdCloudCommWrapper.setServers(mServerURLs);
                            mPrefs.setDispatchList(mServerURLs);
                        }
                        // Written only after a 200 response whose body parsed without error; any
                        // failure leaves the old time, so the next request retries the refresh.
                        mPrefs.setLastRefreshTime(DateTimeUtils.currentTimeMillis());
                    } catch (JSONException e) {
                        BDUtils.logDebugError(TAG, " jsonException = " + e);
                    }
                }
            }

        }
    }

    public BdCloudCommResponse requestPostToPlainHttp(String url, Map<String, String> params) {
        return mBdCloudCommWrapper.sendPlainHttpPostRequest(url, params);
    }

    public BdCloudCommResponse request(String service, JSONObject data) {
        refreshServers();
        return mBdCloudCommWrapper.request(service, data.toString());
    }

    public void requestAsync(String service, String data, ResponseCallback callback) {
        // The refresh and the request both run in AsyncWorker.doInBackground, so this call does
        // not block.
        AsyncWorker worker = new AsyncWorker(service, data, callback);
        worker.execute(null, null);
    }

    /**
     * The pairs in params follow connect_source, so a params key named connect_source overrides
     * it. Example: method "m", id 2, params ("k","v") gives
     * {"jsonrpc":"2.0","id":2,"method":"m","params":{"connect_source":…,"k":"v"}}. An odd params
     * count makes the inner build return an empty params object.
     */
    private JSONObject getRequestdata(JSONObject connectSource, String method, int id, Object... params) {
        JSONObject parameters = null;
        ArrayList<Object> paramsList = new ArrayList<>();
        paramsList.add("connect_source");
        paramsList.add(connectSource);
        paramsList.addAll(Arrays.asList(params));

        parameters = build(paramsList.toArray());
        return build("jsonrpc", "2.0",
                "id", id,
                "method", method,
                "params", parameters);
    }

    /**
     * The id is always 1. The keys of params are copied one by one, and connect_source is put
     * last, so it replaces a params entry of the same name. "params" is left out entirely when
     * neither source adds anything.
     */
    private JSONObject getRequestPayload(String method, JSONObject params, JSONObject connectSource) {
        JSONObject requestData = new JSONObject();
        JSONObject requestParams = new JSONObject();
        try {
            requestData.put("id", 1);
            requestData.put("jsonrpc", "2.0");
            requestData.put("method", method);
        } catch (JSONException e) {
        }
        try {
            if (params != null && params.length() > 0) {
                Iterator<String> iterator = params.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object value = params.get(key);
                    requestParams.put(key, value);
                }
            }
        } catch (JSONException e) {
        }
        try {
            if (connectSource != null && connectSource.length() > 0) {
                requestParams.put("connect_source", connectSource);
            }
        } catch (JSONException e) {
        }
        if (requestParams.length() > 0) {
            try {
                requestData.put("params", requestParams);
            } catch (JSONException e) {
            }
        }
        return requestData;
    }

    public BdCloudCommResponse request(String service, String method, JSONObject params, JSONObject connectSource) {
        refreshServers();
        JSONObject data = getRequestPayload(method, params, connectSource);
        return mBdCloudCommWrapper.request(service, data.toString());
    }

    public void requestAsync(String service, String method, JSONObject params, JSONObject connectSource, ResponseCallback callback) {
        // The payload is built on the calling thread; the refresh happens later inside the worker.
        JSONObject data = getRequestPayload(method, params, connectSource);
        AsyncWorker workerAgain = new AsyncWorker(service, data.toString(), callback);
        workerAgain.execute(null, null);
    }

    public BdCloudCommResponse request(String service, JSONArray methods, String uuid) {
        refreshServers();
        // The uuid is passed to the wrapper along with the JSON array body.
        return mBdCloudCommWrapper.request(service, methods.toString(), uuid);
    }


    public BdCloudCommResponse request(String service, File file, String requestParam) {
        refreshServers();
        return requestUploadFile(service, file, requestParam);
    }

    /**
     * The refresh runs on a thread of its own, which then starts the asynchronous upload.
     */
    public void requestAsync(String service, File file, String requestParam, ResponseCallback callback) {
        // The refresh performs a blocking request, so it runs on a new thread, which then starts
        // the asynchronous upload.
        new Thread(() -> {
            refreshServers();
            requestUploadFileAsync(service, file, requestParam, callback);
        }).start();
    }

    public void requestAsync(String service, File file, ResponseCallback callback) {
        new Thread(() -> {
            refreshServers();
            requestUploadFileAsync(service, file, null, callback);
        }).start();
    }

    public BdCloudCommResponse request(String service, File file) {
        refreshServers();
        return requestUploadFile(service, file, null);
    }

    public BdCloudCommResponse requestbatch(String service, JSONObject connectSource, List<Pair> batch) {
        refreshServers();
        // Batch ids start at 1 and rise by one per entry. Each Pair holds a method name and an
        // Object[] of alternating keys and values.
        int batchId = 1;
        JSONArray data = new JSONArray();
        for (Pair iteration : batch) {
            data.put(getRequestdata(connectSource, (String) iteration.first, batchId++, (Object[]) iteration.second));
        }
        return mBdCloudCommWrapper.request(service, data.toString());
    }

    public void setServerName(String serverName) {
        // Passing the raw default server changes nothing and leaves the custom flag unset. Any
        // other name becomes the only server, unvalidated, and stops refreshServers from replacing
        // it.
        if (BdCloudCommSettings.getInstance().getDefaultServer().equals(serverName)) {
            return;
        }
        mUseCustomServer = true;
        mServerURLs.clear();
        mServerURLs.add(serverName);
        mBdCloudCommWrapper.setServers(mServerURLs);
    }

    /**
     * Sets the http timeout for server comm
     *
     * @param seconds http timeout
     */
    public void setTimeout(int seconds) {
        // Accepts 3 to 60 seconds inclusive. Any other value falls back to 30, so 90 becomes 30
        // and the wrapper gets 30000 ms.
        if ((seconds < 3) || (seconds > 60)) {
            seconds = DEFAULT_TIMEOUT_SECONDS;
        }
        mBdCloudCommWrapper.setCommTimeout(seconds * 1000);
    }

    public void setUseRetries(boolean useRetries) {
        mUseRetries = useRetries;
        mBdCloudCommWrapper.setUseRetries(useRetries);
    }


    public interface ResponseCallback {
        void onResponseCallback(BdCloudCommResponse response);
    }

    /**
     * Inner class, so it refreshes and sends through the enclosing instance's server list and
     * wrapper.
     */
    public class AsyncWorker extends AsyncTask<Void, Void, BdCloudCommResponse> {
        private String service;
        private String payload;
        private ResponseCallback callbackWorker;

        public AsyncWorker(String service, String payload, ResponseCallback callback) {
            super();
            this.service = service;
            this.payload = payload;
            this.callbackWorker = callback;
        }

        @Override
        public BdCloudCommResponse doInBackground(Void... params) {
            refreshServers();
            return BdCloudComm.getWrapper(BdCloudComm.this).request(service, payload);
        }

        @Override
        public void onPostExecute(BdCloudCommResponse result) {
            // AsyncTask runs onPostExecute on the main thread. A null callback simply discards the
            // response.
            if (callbackWorker != null) {
                callbackWorker.onResponseCallback(result);
            }
        }
    }
}
