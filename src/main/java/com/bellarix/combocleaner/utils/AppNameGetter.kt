/*
 * Looks up an installed app's display label by package name. It uses a cached list of launcher
 * activities that loads on first use and is rebuilt once when a lookup comes back empty.
 */
package com.bellarix.combocleaner.utils

import android.content.Intent
import android.content.pm.ResolveInfo
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.extensions.getName
import com.bellarix.combocleaner.extensions.queryIntentActivitiesChecked

object AppNameGetter {
    /**
     * Stays null until the first lookup, and also stays null when no package manager was
     * available, so the next call queries again.
     */
    private var pkgAppsList: List<ResolveInfo>? = null

    private fun updatePkgAppsList() {
        if (pkgAppsList == null) {
            pkgAppsList =
                DemoApp.packageManager()?.let {
                    it.queryIntentActivitiesChecked(
                        Intent("android.intent.action.MAIN", null)
                            .addCategory("android.intent.category.LAUNCHER")
                    )
                }
        }
    }

    fun getName(packageName: String, retry: Boolean = false): String {

        if (retry) {
            pkgAppsList = null
        }

        updatePkgAppsList()

        var ret: String? = null

        val pkgInfo = pkgAppsList?.firstOrNull {
            it.activityInfo.packageName == packageName
        }

        if (pkgInfo != null) {
            ret = pkgInfo.getName()
        }
        if (ret == null) {
            ret = ""
        }

        // A miss on the first pass clears the cache and tries once more. The retry returns its
        // result even if still empty, so the recursion never goes deeper than two calls.
        return if (ret == "" && !retry) {
            getName(packageName, true)
        } else {
            ret
        }
    }
}
