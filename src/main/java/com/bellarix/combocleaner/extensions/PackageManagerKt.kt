/*
 * Wraps PackageManager lookups so callers need not branch on the Android version. On API 33 and
 * later each call uses the flags-object overload; earlier versions use the int-flag overload with
 * the same value. The single-item lookups catch any exception and return null, while the list
 * queries and resolveActivity let exceptions through.
 */
package com.bellarix.combocleaner.extensions

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Build

fun PackageManager.getApplicationInfoChecked(appName: String): ApplicationInfo? {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getApplicationInfo(appName, PackageManager.ApplicationInfoFlags.of(0))
        else
            getApplicationInfo(appName, 0)
    } catch (ex: Exception) {
        // An unknown package name throws NameNotFoundException, which becomes null here.
        null
    }
}


fun PackageManager.getInstalledApplicationsChecked(): List<ApplicationInfo> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        // GET_META_DATA asks for each ApplicationInfo's metaData bundle to be filled in.
        getInstalledApplications(PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()))
    else
        getInstalledApplications(PackageManager.GET_META_DATA)
}


fun PackageManager.getPackageArchiveInfoChecked(path: String): PackageInfo? {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getPackageArchiveInfo(path, PackageManager.PackageInfoFlags.of(0))
        else
            getPackageArchiveInfo(path, 0)

    } catch (ex: Exception) {
        // A file that is not a readable package archive yields null, whether the platform returns
        // it or an exception is caught.
        null
    }
}


fun PackageManager.getPackageInfoChecked(name: String): PackageInfo? {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getPackageInfo(name, PackageManager.PackageInfoFlags.of(0))
        else
            getPackageInfo(name, 0)
    } catch (ex: Exception) {
        null
    }
}


fun PackageManager.queryIntentActivitiesChecked(intent: Intent): List<ResolveInfo> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        // Flag 0 also returns matching activities that lack CATEGORY_DEFAULT.
        queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
    else
        queryIntentActivities(intent, 0)
}


fun PackageManager.resolveActivityChecked(intent: Intent): ResolveInfo? {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        // MATCH_DEFAULT_ONLY limits the match to activities declaring CATEGORY_DEFAULT. Null means
        // none matched.
        resolveActivity(
            intent, PackageManager.ResolveInfoFlags
                .of(PackageManager.MATCH_DEFAULT_ONLY.toLong())
        )
    else
        resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
}
