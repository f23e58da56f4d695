/*
 * Reacts to system broadcasts for the scanner. A connectivity change can start a pending upload, a
 * newly added package is handed to a background scan worker, a mounted medium queues a mount scan,
 * and boot completion records a timestamp. One shared receiver instance is registered and
 * unregistered through the static helpers. Every branch that uses the Scanner singleton first
 * checks that it is initialized.
 */
package com.lantavia.scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.bd.android.shared.BDUtils;

import java.util.HashMap;
import java.util.Map;

import org.joda.time.DateTimeUtils;

public class ScanReceiver extends BroadcastReceiver {

    /**
     * Created once in the static initializer so that registering and unregistering use the same
     * object; unregistering this one instance drops both filters registered below.
     */
    private static BroadcastReceiver mReceiverInstance;

    static {
        mReceiverInstance = new ScanReceiver();
    }

    public static void registerUploadRetry(Context context) {

        IntentFilter filterNetworkStateChanged = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        IntentFilter filterAppInstall = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // ACTION_PACKAGE_ADDED carries a package URI, so without the scheme this filter would
        // match none of those broadcasts.
        filterAppInstall.addDataScheme("package");
        context.registerReceiver(mReceiverInstance, filterNetworkStateChanged);
        context.registerReceiver(mReceiverInstance, filterAppInstall);
    }

    public static void unregisterUploadRetry(Context context) {
        context.unregisterReceiver(mReceiverInstance);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (context == null || intent == null) {
            return;
        }

        final String action = intent.getAction();
        if(action == null) {
            return;
        }

        BDUtils.logDebugDebug(null, "ScanSDK ScanReceiver onReceive with action = " + action);
        switch (action){
            // Starts the upload only after the Scanner has been initialized, and only on an
            // unmetered network with the battery charged.
            case ConnectivityManager.CONNECTIVITY_ACTION:
                if ( Scanner.isInitialized()
                        && Utils.isNetworkNotMetered(context)
                        && Utils.isBatteryCharged(context)) {
                    Scanner.getInstance().startUpload();
                }
                break;
            case Intent.ACTION_PACKAGE_ADDED:
                if (intent.getData() == null) {
                    return;
                }
                if (!Scanner.isInitialized()) {
                    return;
                }
                if (!Scanner.getInstance().GetOnInstallScanStatus()) {
                    return;
                }
                // strip the "package:" prefix of the data URI
                String packageName = intent.getData().toString().substring(8);

                // For example, the data URI "package:com.example.app" yields "com.example.app",
                // because the prefix is eight characters long; the name and the replacing flag
                // become the worker's input data.
                Map<String, Object> params = new HashMap<>();
                params.put("packageName", packageName);
                params.put(Intent.EXTRA_REPLACING,
                        intent.getBooleanExtra(Intent.EXTRA_REPLACING, false));

                Data myData = new Data.Builder().putAll(params).build();

                // The request asks for expedited execution but falls back to ordinary work when
                // the expedited quota is used up.
                OneTimeWorkRequest myWorkRequest =
                        new OneTimeWorkRequest.Builder(BDScanOnInstallWorker.class)
                                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                                .setInputData(myData)
                                .build();

                WorkManager.getInstance(context)
                        .enqueue(myWorkRequest);

                break;
            // Neither this action nor ACTION_BOOT_COMPLETED is among the filters registered by
            // registerUploadRetry.
            case Intent.ACTION_MEDIA_MOUNTED:
                Context m_context = context;
                if(! Scanner.isInitialized() || ! Scanner.getInstance().GetOnMountScanStatus()){
                    return;
                }
                OneTimeWorkRequest sdWorkRequest =
                        new OneTimeWorkRequest.Builder(BDScanOnMountWorker.class)
                                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                                .build();
                WorkManager.getInstance(m_context)
                        .enqueue(sdWorkRequest);
                break;
            case Intent.ACTION_BOOT_COMPLETED:
                SettingsManager.getInstance(context).setLastBootTimestamp(DateTimeUtils.currentTimeMillis());
                break;
        }
    }
}
