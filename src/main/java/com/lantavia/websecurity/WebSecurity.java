package com.lantavia.websecurity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.bd.android.shared.BDUtils;
import com.bd.android.shared.LicenseActivator;
import com.bd.android.shared.NotInitializedException;
import com.bd.android.shared.cloudcom.BdCloudComm;
import com.bd.android.shared.cloudcom.BdCloudCommResponse;
import com.bd.android.shared.config.IConfigListener;
import com.bd.android.shared.config.IConfigSource;
import com.bd.android.shared.crash.ICrashReporter;
import com.bd.android.shared.repos.IWebSecurityRepoUpdater;
import com.lantavia.websecurity.accessibility.AccessibilityListener;
import com.lantavia.websecurity.accessibility.AccessibilityUtils;
import com.lantavia.websecurity.accessibility.BrowserDescription;

import java.util.List;

import org.joda.time.DateTimeUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton that switches URL monitoring on and off and scans single URLs against the
 * local whitelist and the cloud service.
 */
public class WebSecurity implements IConfigListener {

    private static final String TAG = WebSecurity.class.getSimpleName();

    private Context mCntxt = null;                                              // applications context
    private IResponseWebSecurity mResponseCallback = null;                      // interface for scan response
    private LicenseActivator mLicValidator = null;                              // license activator instance
    /**
     * Static so getCrashReporter works without an instance; dispose clears it.
     */
    private static ICrashReporter mCrashReporter = null;                        // crash reporter instance
    private IWebSecurityRepoUpdater mUpdater = null;                            // the Caller module that will take care of the WebSecurity component
    private WebSecuritySQL mDb = null;                                          // local database containing `clean` urls
    private AccessibilityListener mAccessibilityListener = null;                // accessibility events listener

    private static WebSecurity mInstance = null;

    public static ICrashReporter getCrashReporter() {
        return mCrashReporter;
    }

    public static synchronized void initialize(Context context) {
        initialize(context, null, null, null);
    }

    /**
     * Only the first call creates the instance. Later calls, whatever their arguments, are ignored
     * until dispose.
     */
    public static synchronized void initialize(Context context, IConfigSource configSrc, ICrashReporter crashReporter, IWebSecurityRepoUpdater updater) {
        if (mInstance == null) {
            mInstance = new WebSecurity(context, configSrc, crashReporter, updater);
        }
    }

    public static boolean isInitialized() {
        return mInstance != null;
    }

    /**
     * This creates and initializes the WebSecurity module
     * @param context The application context
     */
    private WebSecurity(
            Context context,
            IConfigSource configSrc,
            ICrashReporter crashReporter,
            IWebSecurityRepoUpdater updater) {

        mCntxt = context;
        mLicValidator = LicenseActivator.getInstance();
        mCrashReporter = crashReporter;
        mUpdater = updater;

        // Initialize SQLite Database
        WebSecuritySQL.create(mCntxt);
        // create must run before getInstance is read.
        mDb = WebSecuritySQL.getInstance();
        mDb.updateTimeStamp();

        // These must be set up before update(), which may start the accessibility listener or the
        // service.
        WebSecurityTasks.initialize(mCntxt);
        mAccessibilityListener = new AccessibilityListener(mCntxt);
        AccessibilityUtils.initialize(mCntxt);

        if (mUpdater != null) {
            mUpdater.updateStatus(GetWebSecurityStatus());
        }

        // Re-applies the stored status so monitoring runs again if it was left on.
        update();
    }

    /**
     * This destroys the WebSecurity module
     */
    public static void dispose() {
        // Runs while mCntxt is still set, because SetWebSecurityStatus returns early on a null
        // context. It also persists off, so a later initialize starts with monitoring disabled.
        mInstance.SetWebSecurityStatus(false);
        mInstance.mCntxt = null;
        mInstance.mLicValidator = null;
        mCrashReporter = null;
        mInstance.mUpdater = null;
        mInstance.mDb = null;
        mInstance.mAccessibilityListener = null;
        
        WebSecurityTasks.dispose();
        
        mInstance = null;
    }

    /**
     * Retrieves the WebSecurity instance
     * Throws NotInitializedException if the instance isn't initialized.
     * You should initialize it in your Application inherited class, in the onCreate method.
     * @return WebSecurity instance
     */
    public static synchronized WebSecurity getInstance() {
        if (mInstance == null) {
            throw new NotInitializedException("WebSecuritySDK was called in a receiver while WebSecurity hasn't been yet initialized. This should be fixed in your code. Either the call to WebSecurity.initialize() is missing, or it happens too late. It should be called before service is started, generally in your Application onCreate method");
        }

        return mInstance;
    }

    /**
     * Starts the service
     */
    private void start() {
        // stop() takes its branch from the same check, so both must see the same mode.
        if (useAccessibility()) {
            mAccessibilityListener.startWatching();
        } else {
            Intent intent = new Intent(mCntxt, WebSecurityService.class);
            intent.setAction(Constants.PRIVATE_INTENT.START_SERVICE_INTENT);
            mCntxt.startService(intent);
        }
    }

    /**
     * Stops the service
     */
    private void stop() {
        if (useAccessibility()) {
            mAccessibilityListener.stopWatching();
        } else {
            mCntxt.stopService(new Intent(mCntxt, WebSecurityService.class));
        }
    }

    public IResponseWebSecurity GetResponseCallback() {
        return mResponseCallback;
    }

    /**
     * Retrieves the current status
     * @return true (if ON) or false (if OFF)
     */
    public boolean GetWebSecurityStatus() {
        if (mCntxt == null) {
            return false;
        }

        // Reports off whenever the license check for module 32 fails, whatever the stored setting.
        if (mLicValidator.moduleOK(32)) {
            return SettingsManager.getInstance(mCntxt).getWebSecurityStatus();
        } else {
            return false;
        }
    }

    /**
     * Inserts a TRUSTED url in local whitelist
     * @param url Url to be whitelisted
     */
    public void InsertUrlInWhiteList(String url) {
        // Whitelists the exact URL, with a single-space domain and null categories. This is the
        // inverse of the domain rows written by CheckingThread.
        mDb.insertUrlInWhiteList(url, " ", null, DateTimeUtils.currentTimeMillis());
    }

    /**
     * The main method to call when you want to scan a url for threats and categories
     * @param url The url to be scanned for threats
     * @param iRsp Specify which object you want to use as a callback for scan result
     */
    public void ScanUrl(String url, IResponseWebSecurity iRsp) {
        String surl = url;

        if (!Utils.isValidUrl(url)) {
            surl = "http://" + url;
        }
        new CheckingThread(iRsp).execute(surl);
    }

    public void SetResponseCallback(IResponseWebSecurity resp) {
        mResponseCallback = resp;
    }

    /**
     * Enables or disables the web security
     * @param status represents the new status for web security
     */
    public void SetWebSecurityStatus(boolean status) {
        // After dispose mCntxt is null, so this becomes a no-op.
        if (mCntxt == null) {
            return;
        }

        // Order: switch the mechanism, notify the updater, then persist.
        if (status) {
            start();
        } else {
            stop();
        }

        if (mUpdater != null) {
            mUpdater.updateStatus(status);
        }

        SettingsManager.getInstance(mCntxt).setWebSecurityStatus(status);
    }

    /**
     * Returns a list with supported browsers by this module.
     * @return a list with browsers supported by this module
     */
    public List<BrowserDescription> getSupportedBrowsers() {
        return AccessibilityUtils.getInstance(mCntxt).getSupportedBrowsers();
    }

    /**
     * Find out if changes of the service status (on/off) should be announced
     * @return a boolean with the decision whether service status changes will be announced
     */
    public boolean shouldAnnounceChanges() {
        return AccessibilityUtils.getInstance(mCntxt).shouldAnnounceChanges();
    }

    /**
     * Re-applies the current status.
     * If service is ON, it is stopped first and then started again.
     */
    @Override
    public void update() {
        // Includes the license check, so an invalid license turns monitoring off and persists
        // false.
        boolean status = GetWebSecurityStatus();

        // If service is currently ON, should force tasks cancellation
        if (status) {
            // Stopping first makes the later start a restart, which drops running tasks. When the
            // status is off, SetWebSecurityStatus stops anyway.
            stop();
        }

        SetWebSecurityStatus(status);
    }

    /**
     * Checks in settings if WebSecurity should use Accessibility API for service to work
     * @return a boolean with the decision if Accessibility will be used for WebSecurity
     */
    public boolean useAccessibility() {
        return AccessibilityUtils.getInstance(mCntxt).useAccessibility();
    }

    /**
     * Static accessors used by CheckingThread.
     */
    public static WebSecuritySQL getDb(WebSecurity ws) {
        return ws.mDb;
    }

    public static LicenseActivator getLicValidator(WebSecurity ws) {
        return ws.mLicValidator;
    }

    public static String getTag() {
        return TAG;
    }

    /**
     * Runs one scan on a background thread and hands the result to the given callback.
     * resultConnection codes: -1000 for a null URL, the license code when it is not 200, -108 for
     * no cloud response, the HTTP code when it is not 200, -109 for no JSON body, and 200
     * otherwise.
     */
    public class CheckingThread extends AsyncTask<String, Object, ResultInfo> {

        private IResponseWebSecurity callbackResponse = null;

        public CheckingThread(IResponseWebSecurity iResponseWebSecurity) {
            callbackResponse = iResponseWebSecurity;
        }


        @Override
        public ResultInfo doInBackground(String... params) {
            String strUrl = params[0];
            ResultInfo result = new ResultInfo();

            if (strUrl == null) {
                result.resultConnection = -1000;
                return result;
            }

            int res = getLicValidator(WebSecurity.this).CanStartSDK();
            if (res != 200) {
                result.resultConnection = res;
                return result;
            }

            JSONObject inputParams;
            BdCloudCommResponse response;


            // A URL failing isValidUrl returns with every field at its default, so
            // resultConnection is 0. A JSONException returns whatever was filled so far.
            try {
                if (Utils.isValidUrl(strUrl)) {
                    String domainStr = Utils.getDomainFromUrl(strUrl);
                    BDUtils.logDebugDebug("WebSecurityService", "LOG_GEO: DOMENIU DIN URL : " + strUrl + " ESTE : " + domainStr);

                    // Both the URL and its domain go to the whitelist lookup. A hit answers clean
                    // with 200 and skips the network.
                    if (getDb(WebSecurity.this).isInWhiteList(strUrl, domainStr)) {
                        BDUtils.logDebugDebug("WebSecurityService", "LOG_GEO: TRIMIT CLEAN DIN BAZA_DE_DATE: " + strUrl);
                        result.sUrl = strUrl;
                        result.resultUrl = Utils.getResultCleanUrl();
                        result.resultConnection = 200;
                    } else {
                        BDUtils.logDebugDebug("WebSecurityService", "LOG_GEO: DE TRIMIS URL LA SCANARE: " + strUrl);


                        inputParams = new JSONObject();
                        inputParams.putOpt("url", strUrl);

                        response = new BdCloudComm().request(Constants.SERVICE_WEBSECURITY, inputParams);

                        result.sUrl = strUrl;

                        if (response == null) {
                            result.resultConnection = -108;
                            return result;
                        }

                        result.resultConnection = response.getHttpResponseCode();
                        if (result.resultConnection != 200) {
                            return result;
                        }

                        JSONObject jresult = response.getJsonRpcResponse();

                        if (jresult == null) {
                            result.resultConnection = -109;
                            return result;
                        }

                        result.resultUrl = Utils.getStatusUrl(jresult);
                        result.categories = Utils.getCategoriesForUrl(jresult);

                        // Only clean results are cached, by domain, and only when "domain_grey" is
                        // absent or false. Categories are stored comma-joined, so
                        // ["news","sports"] becomes "news,sports".
                        if (result.resultUrl.contains(1)) {
                            if (!jresult.optBoolean("domain_grey")) {
                                String domain = Utils.getDomainFromUrl(strUrl);

                                String categories = TextUtils.join(",", result.categories);

                                getDb(WebSecurity.this).insertUrlInWhiteList(" ", domain, categories, DateTimeUtils.currentTimeMillis());
                            }

                        }
                    }
                }
            } catch (JSONException e) {
                BDUtils.logDebugError(getTag(),"WebSecuritySDK - WebSecurity$CheckingThread - doInBackground: " + Log.getStackTraceString(e));
            }
            return result;
        }

        @Override
        public void onPostExecute(ResultInfo result) {
            callbackResponse.ResponseWebSecurity(result);
        }

    }
}
