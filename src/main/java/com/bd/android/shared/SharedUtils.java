/*
 * Static helpers that look up installed packages through PackageManager and show toasts only in
 * debug builds, plus a getter for a static crash reporter field.
 */
package com.bd.android.shared;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.bd.android.shared.crash.ICrashReporter;

public final class SharedUtils {
    private static ICrashReporter sCrashReporter = null;

    public static ICrashReporter getCrashReporter() {
        return sCrashReporter;
    }

    /**
     * Returns the installed app's label, or null when the package is not installed.
     */
    public static String getAppNameFromPackage(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            // Flags 0 asks for no extra data. A missing package throws NameNotFoundException,
            // which is caught below.
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            return pm.getApplicationLabel(info).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // Only whether the lookup succeeds matters; the PackageInfo is discarded.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Shows the message only in debug builds.
     */
    public static void makeToastDebug(final Context context, final String message) {
        // The null check comes before posting, because the runnable would dereference the context
        // later on the main thread.
        if (!BDUtils.DEBUG || context == null) {
            return;
        }
        // Posting to the main looper lets callers on any thread show the toast, since a Toast
        // needs a looper thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
