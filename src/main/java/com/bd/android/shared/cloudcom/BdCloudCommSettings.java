/*
 * Process-wide store for cloud communication settings, kept in a private SharedPreferences file:
 * the dispatch server list as a JSON array string, the time of its last refresh, a benchmark
 * interval and a per-installation UUID. initialize must run once with a Context before getInstance
 * is used, because getInstance only returns what initialize created and is null before that.
 */
package com.bd.android.shared.cloudcom;

import android.content.Context;
import android.content.SharedPreferences;

import com.bd.android.shared.R;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;

class BdCloudCommSettings {
    private static BdCloudCommSettings mInstance;
    private Context mContext;
    private static final String PREF_CLOUD_COMM_FILE = "bd.connect";
    private static final String PREF_DISPATCH_LIST = "dispatch_list";
    private static final String PREF_DISPATCH_LAST_REFRESH_TIME = "dispatch_last_refresh_time";
    private static final String PREF_DISPATCH_BENCHMARK_INTERVAL = "dispatch_benchmark_interval";
    private static final String OLD_PREF_NIMBUS_CLIENT_ID = "client_id";
    private static final String PREF_NIMBUS_UUID = "client_uuid";
    private String mDefaultServer;
    private SharedPreferences mPrefs = null;

    private BdCloudCommSettings(Context context) {
        mContext = context;
        mPrefs = mContext.getSharedPreferences(PREF_CLOUD_COMM_FILE, Context.MODE_PRIVATE);
        mDefaultServer = context.getString(R.string.NIMBUS_TARGET);
        // Drops the legacy client id key; later runs find it gone and skip the write.
        if (mPrefs.contains(OLD_PREF_NIMBUS_CLIENT_ID)) {
            mPrefs.edit().remove(OLD_PREF_NIMBUS_CLIENT_ID).apply();
        }
    }

    public static synchronized BdCloudCommSettings getInstance() {
        return mInstance;
    }

    /**
     * Only the first call's Context is kept; later calls return the existing instance unchanged.
     */
    public static synchronized BdCloudCommSettings initialize(Context context) {
        if (mInstance == null)
            mInstance = new BdCloudCommSettings(context);
        return mInstance;
    }

    public int getBenchmarkInterval() {
        // Falls back to 60 * 60 = 3600 when no interval has been stored.
        return mPrefs.getInt(PREF_DISPATCH_BENCHMARK_INTERVAL, 60 * 60);
    }

    public Context getContext() {
        return mContext;
    }

    public String getDefaultServer() {
        return mDefaultServer;
    }

    /**
     * Returns an empty list when nothing is stored and null when the stored text is not a JSON
     * array. Any element that getString rejects is logged and skipped.
     */
    public List<String> getDispatchList() {
        List<String> retList = new LinkedList<String>();
        JSONArray array;
        try {
            array = new JSONArray(mPrefs.getString(PREF_DISPATCH_LIST, "[]"));
        } catch (JSONException e) {
            return null;
        }
        for (int i = 0; i < array.length(); ++i) {
            try {
                retList.add(array.getString(i));
            } catch (JSONException e) {
                BdCloudComm.reporterLog("jsonException when reading server list from prefs: " + e.getMessage());
            }
        }
        return retList;
    }

    public long getLastRefreshTime() {
        // Zero means no refresh has been recorded.
        return mPrefs.getLong(PREF_DISPATCH_LAST_REFRESH_TIME, 0);
    }

    /**
     * To be used when sending requests. Generates and stores a new UUID on first use.
     *
     * @return The UUID of the application
     */
    public synchronized String getNimbusUUID() {
        String nimbusUUID = PREF_NIMBUS_UUID;
        // Synchronized so two threads cannot each store a different fresh UUID. apply() writes to
        // disk in the background but updates the in-memory values at once, so the read below sees
        // the new value.
        if (!mPrefs.contains(nimbusUUID)) {
            String appUUID = UUID.randomUUID().toString();
            mPrefs.edit().putString(nimbusUUID, appUUID).apply();
        }
        return mPrefs.getString(nimbusUUID, null);
    }

    public void setBenchmarkInterval(int benchmarkInterval) {
        mPrefs.edit().putInt(PREF_DISPATCH_BENCHMARK_INTERVAL, benchmarkInterval).apply();
    }

    public void setDispatchList(CopyOnWriteArrayList<String> serversList) {
        // Stored as a JSON array string, the format getDispatchList parses back.
        JSONArray array = new JSONArray(serversList);
        mPrefs.edit().putString(PREF_DISPATCH_LIST, array.toString()).apply();
    }

    public void setLastRefreshTime(long lastServersRefresh) {
        mPrefs.edit().putLong(PREF_DISPATCH_LAST_REFRESH_TIME, lastServersRefresh).apply();
    }
}
