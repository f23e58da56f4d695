/*
 * Gives a resolved activity's display label and tests integer bit flags.
 */
package com.bellarix.combocleaner.extensions

import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import com.bellarix.combocleaner.DemoApp

fun ResolveInfo.getName(): String {
    val pm: PackageManager? = DemoApp.packageManager()

    // With no package manager, the package name is returned instead of the label.
    return if (pm == null) {
        this.activityInfo.packageName
    } else {
        this.activityInfo.loadLabel(pm).toString()
    }
}


internal fun Int.hasFlag(flag: Int): Boolean {
    // True only when every bit of flag is set. 6 hasFlag 4 is true, 4 hasFlag 6 is false, and flag
    // 0 is always true.
    return (this and flag) == flag
}
