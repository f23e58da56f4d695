/*
 * Reads installed and launchable apps from the package manager and shapes them for the app's lists
 * and counters. getInstalledApps builds InstalledApp entries and reports progress through
 * callbacks. getInstalledAppsCount and runningAppsCount apply similar filters and also write their
 * numbers to Crashlytics as custom keys, and getLauncherPackageName resolves the home app.
 */
package com.bellarix.combocleaner.utils

import android.content.Intent
import android.content.pm.ApplicationInfo
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.entities.InstalledApp
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.extensions.getInstalledApplicationsChecked
import com.bellarix.combocleaner.extensions.hasFlag
import com.bellarix.combocleaner.extensions.queryIntentActivitiesChecked
import com.bellarix.combocleaner.extensions.resolveActivityChecked
import com.bellarix.combocleaner.stations.PermissionsStation

object AppsUtils {

    private fun isSYSTEM(info: ApplicationInfo): Boolean {
        return (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0
    }

    /**
     * Returns an empty list when the activity is stopping, the usage permission is missing, or the
     * context or package manager is absent. includeSystem only decides whether this app's own
     * package is kept.
     */
    fun getInstalledApps(includeSystem: Boolean = false, progressChanged: (Float)->Unit): List<InstalledApp> {

        if(DemoApp.ActivityIsStopping){
            return listOf()
        }

        val installedApps = mutableListOf<InstalledApp>()

        if (!PermissionsStation.isTypeGranted(PermissionType.USAGE)) {
            return installedApps
        }


        var count = 0.0f

        progressChanged(count)

        val localPackageName = DemoApp.context?.packageName ?: return installedApps
        val pkgManager = DemoApp.packageManager() ?: return installedApps

        val installedApplications = DemoApp.packageManager()?.getInstalledApplicationsChecked() ?: return installedApps

        installedApplications.forEach { appInfo ->

            if (DemoApp.ActivityIsStopping) {
                return listOf()
            }

            val isSys = appInfo.flags.hasFlag(ApplicationInfo.FLAG_SYSTEM)

            // System apps with an undefined category are dropped, and so is this app itself unless
            // includeSystem is set.
            if ((appInfo.category == ApplicationInfo.CATEGORY_UNDEFINED && isSys) ||
                (!includeSystem && appInfo.packageName == localPackageName)
            ) {
                return@forEach
            }

            val installedApp = InstalledApp()
            installedApp.selected = false
            installedApp.packageName = appInfo.packageName
            installedApp.system = appInfo.flags.hasFlag(ApplicationInfo.FLAG_SYSTEM)
            installedApp.orgTitle = appInfo.loadLabel(pkgManager).toString()

            val formattedTitle = installedApp.orgTitle

            // Titles with at most one letter or digit are left empty
            installedApp.title = if(formattedTitle.filter { it.isLetterOrDigit() }.length <= 1 && appInfo.packageName != "com.twitter.android"){
                ""
            }
            else{
                installedApp.orgTitle
            }

            // The id joins the title and package name as read back through uiState, so two apps
            // that share an empty title still differ by package.
            installedApp.id = "${installedApp.uiState.value.title}_${installedApp.uiState.value.packageName}"

            installedApp.stopped = appInfo.flags.hasFlag(ApplicationInfo.FLAG_STOPPED)

            installedApp.loadIcon()

            installedApps.add(installedApp)

            // Only added apps advance the count. With 10 apps of which 2 are skipped, the last
            // value reported here is 0.8, before the final 1.0 below.
            count++
            progressChanged(count/installedApplications.size)

        }

        if(installedApps.size > 1) {
            // Empty titles sort first, since the empty string orders before any other string.
            installedApps.sortBy { it.uiState.value.title }
        }

        progressChanged(1.0f)

        return installedApps.toList()
    }

    /**
     * Uses the filters of getInstalledApps plus one more: system apps are also dropped when the
     * showSystemApps preference is off. Returns 0 when there is no package manager.
     */
    fun getInstalledAppsCount(includeSystem: Boolean = false): Int {

        val withSystem = SharedPreferences.showSystemApps
        val pkgManager = DemoApp.packageManager()

        val installedApps = pkgManager?.getInstalledApplicationsChecked()?.filter { installedApp ->

            if( !withSystem && isSYSTEM(installedApp)){
                return@filter false
            }

            if(installedApp.category == ApplicationInfo.CATEGORY_UNDEFINED && installedApp.flags.hasFlag(ApplicationInfo.FLAG_SYSTEM)){
                return@filter false
            }

            if (!includeSystem && installedApp.packageName == DemoApp.packageName()) {
                return@filter false
            }

            return@filter true
        }

        val installedAppsCount = installedApps?.size ?: 0



        CcUtils.firebaseSetCustomKeys("installedAppsCount", installedAppsCount)

        return installedAppsCount
    }

    fun getLauncherPackageName(): String {
        // Create home intent
        val intent = Intent(Intent.ACTION_MAIN)
        intent.addCategory(Intent.CATEGORY_HOME)

        // Use PackageManager to get the launcher name
        val packageManager = DemoApp.packageManager()
        // Get the package name
        return packageManager?.resolveActivityChecked(intent)?.activityInfo?.packageName ?: ""
    }

    /**
     * Counts launcher activities whose package is installed, is not this app and lacks
     * FLAG_STOPPED. A package with several launcher activities is counted once per activity.
     */
    val runningAppsCount: Int get() {

        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        val pkgAppsList = DemoApp.packageManager()?.queryIntentActivitiesChecked(intent) ?: listOf()
        val installedPackages = DemoApp.packageManager()?.getInstalledApplicationsChecked() ?: listOf()
        val runningCount = pkgAppsList.map { pkgAppInfo ->
            installedPackages.firstOrNull { installedPackage ->
                installedPackage.packageName == pkgAppInfo.activityInfo.packageName && pkgAppInfo.activityInfo.packageName != DemoApp.packageName()
            }
        }.filterNotNull().count { !it.flags.hasFlag(ApplicationInfo.FLAG_STOPPED)}

        CcUtils.firebaseSetCustomKeys("runningAppsCount", runningCount)

        return runningCount
    }
}
