/*
 * Watches browser history providers and hands the newest visited URL to WebSecurityTasks for
 * checking. A START_WEB_SECURITY command first purges expired whitelist rows. It then registers
 * one BookmarksObserver per installed browser listed in Constants.hashMapBrowsers, on each of that
 * browser's URIs. mResolver and mListObserverHistory hold the registration state that stopThread
 * unwinds. While web security stays enabled, destroying the service sends it a fresh start
 * command.
 */
package com.lantavia.websecurity;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.bd.android.shared.BDUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.DateTimeUtils;

public class WebSecurityService extends Service {
    private static final String TAG = WebSecurityService.class.getSimpleName();
    private static final String[] HISTORY_PROJECTION = new String[] { "_id", // 0
                    "url",          // 1
                    "visits",       // 2
                    "date",         // 3
                    "bookmark",     // 4
                    "title",        // 5
                    "favicon",      // 6
                    "thumbnail",    // 7
                    "touch_icon",   // 8
                    "user_entered" };// 9
    /**
     * Position of "url" in HISTORY_PROJECTION; the two must change together.
     */
    private static final int HISTORY_PROJECTION_URL_INDEX = 1;

    private ContentResolver mResolver = null;

    /**
     * Keyed by browser package name, holding one observer per package so repeated start commands
     * do not register twice.
     */
    private ConcurrentHashMap<String, BookmarksObserver> mListObserverHistory = null;

    protected Process mLogcatProc = null;
    private Thread mThreadLogCat = null;
    private SettingsManager mSettings = null;
    private WebSecurityTasks mTasks = null;

    /**
     * Observers of history for each browser
     */
    public class BookmarksObserver extends ContentObserver {
        /**
         * Package name used to look up this browser's content URIs in Constants.hashMapBrowsers.
         */
        String sPackageNameBrowser;

        public BookmarksObserver(String sPackageNameBrowser) {
            // With no Handler, onChange is called on whichever thread dispatches the notification
            // rather than through a Handler.
            super(null);
            this.sPackageNameBrowser = sPackageNameBrowser;
        }

        @Override
        public void onChange(boolean selfChange) {

            // stopSelf leads to onDestroy, which decides from WebSecurity's own status whether to
            // restart the service.
            if (!Utils.canStart(WebSecurityService.this)) {
                WebSecurityService.this.stopSelf();
                return;
            }

            if (!getSettings(WebSecurityService.this).getWebSecurityStatus()) {
                WebSecurityService.this.stopSelf();
                return;
            }

            Uri[] contentUrls = Constants.hashMapBrowsers
                    .get(sPackageNameBrowser);
            String selection = "";
            String sortBy;
            // One ResultInfo per change, carrying the browser package and then the URL found.
            ResultInfo info = new ResultInfo();
            info.browserPackageName = sPackageNameBrowser;
            ContentResolver resolver = WebSecurityService.getResolver(WebSecurityService.this);
            if (resolver == null) {
                return;
            }

            // Rows dated before now are sorted by date, so moveToLast lands on the latest visit.
            // The loop breaks after the first URI that returns a cursor, even an empty one, so
            // later URIs are read only when earlier queries return null.
            for (Uri contentUri : contentUrls) {
                selection = "date < " + DateTimeUtils.currentTimeMillis();
                sortBy = "date";
                Cursor cursor = resolver.query(contentUri,
                        getHistoryProjection(), selection, null, sortBy);

                if (cursor == null) {
                    continue;
                }

                if ((cursor.getCount() > 0) && cursor.moveToLast()) {
                    info.sUrl = cursor
                            .getString(HISTORY_PROJECTION_URL_INDEX);

                    // The check is queued on the tasks' executor, so this callback returns without
                    // waiting for the lookup or the cloud request.
                    WebSecurityService.getTasks(WebSecurityService.this)
                            .checkOnChangeUrl(info, null);
                }
                cursor.close();
                break;
            }
        }
    }

    /**
     * These static accessors let the inner observer read the outer service's fields.
     */
    public static ContentResolver getResolver(WebSecurityService service) {
        return service.mResolver;
    }

    public static SettingsManager getSettings(WebSecurityService service) {
        return service.mSettings;
    }

    public static WebSecurityTasks getTasks(WebSecurityService service) {
        return service.mTasks;
    }

    public static String[] getHistoryProjection() {
        return HISTORY_PROJECTION;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // WebSecurityTasks.getInstance throws NotInitializedException unless
        // WebSecurityTasks.initialize has already run.
        mSettings = SettingsManager.getInstance(this);
        mTasks = WebSecurityTasks.getInstance();
        mListObserverHistory = new ConcurrentHashMap<String, BookmarksObserver>(
                Constants.hashMapBrowsers.size());
    }

    @Override
    public void onDestroy() {
        // While web security is still on, the observers are torn down and a new START_WEB_SECURITY
        // command is sent, which registers them again.
        if (WebSecurity.isInitialized()&& WebSecurity.getInstance().GetWebSecurityStatus()) {
            stopThread();
            Intent service = new Intent(this, WebSecurityService.class);
            service.setAction("START_WEB_SECURITY");
            startService(service);
        } else {
            super.onDestroy();
            stopThread();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a null action stops the service without registering any observer.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if (action == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        if (action.equals("START_WEB_SECURITY")) {
            // WebSecuritySQL.getInstance returns null until WebSecuritySQL.create has run, so
            // create must happen before this command arrives.
            WebSecuritySQL.getInstance().updateTimeStamp();
            startHistoryObserver();
        }

        // START_STICKY is 1 and START_REDELIVER_INTENT is 3, so the combined value is 3, the same
        // as START_REDELIVER_INTENT alone.
        return START_REDELIVER_INTENT | START_STICKY;
    }

    private void stopThread() {
        if (mThreadLogCat != null) {
            mThreadLogCat.interrupt();
            mThreadLogCat = null;
        }
        if (mLogcatProc != null) {
            mLogcatProc.destroy();
            mLogcatProc = null;
        }

        // Observers are unregistered only while mResolver is set. Clearing the map and the
        // resolver lets startHistoryObserver register afresh next time.
        if (mResolver != null) {
            BDUtils.logDebugDebug(TAG, "LOG_GEO: UNREGISTER OBSERVER");
            for (BookmarksObserver observer : mListObserverHistory.values()) {
                mResolver.unregisterContentObserver(observer);
            }
            mListObserverHistory.clear();
            mResolver = null;

        }
    }

    private void restartThread() {
        stopThread();
        startHistoryObserver();
    }

    /**
     * Browsers not installed at this moment get no observer; one installed later is picked up only
     * by a later start command.
     */
    private void startHistoryObserver() {
        mResolver = getContentResolver();

        for (Map.Entry<String, Uri[]> item : Constants.hashMapBrowsers.entrySet()) {
            String ppackName = item.getKey();
            if (Utils.isBrowserInstalled(this, ppackName)) {
                Uri[] uris = item.getValue();
                if (mListObserverHistory.get(ppackName) == null) // if the observer was already created don't recreate it again
                {

                    BDUtils.logDebugDebug(TAG,
                            "LOG_GEO: MA INREGISTREZ CU OBSERVER PTR PACKAGE: "
                                    + ppackName);
                    BookmarksObserver mContentObserver2 = new BookmarksObserver(
                            ppackName);

                    for (Uri uri : uris) {
                        // Passing true also reports changes to URIs below each registered URI.
                        mResolver.registerContentObserver(uri, true,
                                mContentObserver2);
                    }

                    mListObserverHistory.put(ppackName, mContentObserver2);
                }
            }
        }

    }
}
