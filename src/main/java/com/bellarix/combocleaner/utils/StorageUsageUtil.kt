/*
 * Fills the storage byte counters of InstalledApp objects. loadStats must run first, because only
 * its granted callback sets the two managers. Until then, or after a denial, appendStorageInfo
 * returns and leaves the app untouched. For each app, the sizes of the app's external cache
 * directories are added as visible cache, read through a package context. Then the stats for each
 * storage volume are summed in by updateBytes, and the total is derived from the sums.
 */
package com.bellarix.combocleaner.utils

import android.app.usage.StorageStatsManager
import android.content.Context
import android.os.Build
import android.os.Process
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import androidx.annotation.RequiresApi
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.entities.InstalledApp
import com.bellarix.combocleaner.enums.PermissionType
import com.bellarix.combocleaner.extensions.isPackageInstalled
import com.bellarix.combocleaner.extensions.size
import com.bellarix.combocleaner.stations.PermissionsStation
import java.util.UUID

object StorageUsageUtil {

    /**
     * Stays null until the usage permission is granted in loadStats. appendStorageInfo checks this
     * field and the next one as its gate.
     */
    private var storageManager: StorageManager? = null

    private var storageStatsManager: StorageStatsManager? = null

    @RequiresApi(Build.VERSION_CODES.O)
    fun appendStorageInfo(list: List<InstalledApp>){
        list.forEach { appendStorageInfo(it) }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun appendStorageInfo(app: InstalledApp){
        if(storageStatsManager == null || storageManager == null)
            return
        // These counters must be zeroed here because updateBytes adds to them with += for each
        // volume. Without the reset, a second call would double the figures.
        app.appBytes = 0
        app.dataBytes = 0
        app.totalBytes = 0
        app.cacheBytes = 0
        app.visibleCacheBytes = 0

        // The context stays null when the package is not installed or createPackageContext throws.
        // In that case the external cache adds 0.
        var context : Context? = null
        if(app.uiState.value.packageName.isPackageInstalled()) {
            try {
                context = DemoApp.context?.createPackageContext(app.uiState.value.packageName, Context.CONTEXT_IGNORE_SECURITY)
            } catch (_: Exception) {}
        }

        var externalCache : Long = 0
        context?.let {
            val externalCaches = it.externalCacheDirs
            // Null entries are dropped before each directory's size is added.
            externalCaches?.filterNotNull()?.forEach {
                externalCache += it.size
            }
        }
        app.visibleCacheBytes += externalCache
        // Each volume adds its own figures. A volume whose query throws adds nothing, because
        // updateBytes catches the exception.
        storageManager!!.storageVolumes.forEach { storageVolume ->
            updateBytes(storageVolume, app)
        }
        val appBytes = app.appBytes

        // The data figure already includes cache, so for example app 10 + data 5 (cache 2 within it)
        // + visible cache 1 gives a total of 16 bytes.
        app.totalBytes = appBytes + app.dataBytes + app.visibleCacheBytes
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun updateBytes(volume: StorageVolume, app: InstalledApp){
        if(storageStatsManager == null)
            return
        try {
            // A volume with no UUID is queried with StorageManager.UUID_DEFAULT. A UUID string
            // that does not parse throws, and the catch skips that volume.
            val storageUuid = if (volume.uuid != null) {
                UUID.fromString(volume.uuid)
            } else {
                StorageManager.UUID_DEFAULT
            }
            val stats = storageStatsManager!!.queryStatsForPackage( storageUuid, app.uiState.value.packageName, Process.myUserHandle() )
            app.appBytes += stats.appBytes
            app.dataBytes += stats.dataBytes
            app.cacheBytes += stats.cacheBytes
        } catch (_: Exception) {}
    }

    /**
     * Request required permission and load stats.
     * */
    fun loadStats(initiatorRoute: String, callback: (() -> Unit)? = null){
        // Both callbacks invoke callback, so the caller continues either way. Only a grant fetches
        // the managers.
        PermissionsStation.requestPermissions(permissions = arrayOf(PermissionType.USAGE), routeBack = initiatorRoute, grantedCallback = {
            storageStatsManager = DemoApp.systemService("storagestats") as StorageStatsManager?
            storageManager = DemoApp.systemService("storage") as StorageManager?
            callback?.invoke()
        }, deniedCallback = { callback?.invoke() })
    }
}
