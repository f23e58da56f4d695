/*
 * Keeps one observable snapshot of device resources (RAM and app heap, storage on /sdcard, network
 * reachability and battery level) in a StateFlow that UI code collects. First access runs init,
 * which seeds the battery level and starts a timer that refreshes the snapshot every 10 seconds by
 * replacing it through copy. The timer also starts a settings update the first time a network
 * appears while no settings are stored, and closes the accessibility helper notification once
 * another app is in front.
 */
package com.bellarix.combocleaner.utils

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.StatFs
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.enums.NotificationType
import com.bellarix.combocleaner.extensions.toBytesString
import com.bellarix.combocleaner.workers.BackgroundWorker
import java.util.Timer
import kotlin.concurrent.scheduleAtFixedRate
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

object DeviceInfo {
    private val _uiDeviceInfoState =
        MutableStateFlow(DeviceInfoUiState())

    val deviceInfoUiState: StateFlow<DeviceInfoUiState> = _uiDeviceInfoState.asStateFlow()
    /**
     * Network result of the previous tick, used to notice the moment a connection first appears.
     */
    private var lastInternetAvailable: Boolean = false
    private var freeRam: Long = 0

    val freeMem: Long get() = _uiDeviceInfoState.value.freeMem
    val batteryLevel: Float get() = _uiDeviceInfoState.value.batteryLevel

    /**
     * Recomputes reachability at once instead of waiting up to 10 s for the timer; it reports true
     * only when settings are stored.
     */
    fun updateInternetAvailable() {
        _uiDeviceInfoState.update {
            it.copy(
                internetAvailable = checkForInternet() && SharedPreferences.lastSettings.isNotEmpty()
            )
        }
    }

    /**
     * On Android 10 and later a network counts as available when it uses Wi-Fi, cellular or
     * Ethernet transport; older versions and any exception fall back to the NetworkInfo check.
     */
    private fun checkForInternet(): Boolean {
        return try {
            val service: ConnectivityManager =
                DemoApp.systemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
            val an = service.activeNetwork ?: return false
            if (SDK_INT >= Build.VERSION_CODES.Q) {
                val nc: NetworkCapabilities = service.getNetworkCapabilities(an) ?: return false
                return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || nc.hasTransport(
                    NetworkCapabilities.TRANSPORT_CELLULAR
                ) || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            }
            checkForInternetOld()
        } catch (e: Exception) {
            checkForInternetOld()
        }
    }

    private fun checkForInternetOld(): Boolean {
        return try {
            val cm: ConnectivityManager =
                DemoApp.systemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager? ?: return false
            //noinspection deprecation
            val netInfo: NetworkInfo = cm.activeNetworkInfo ?: return false
            netInfo.isConnected
        } catch (e: Exception) {
            false
        }
    }

    init {
        _uiDeviceInfoState.update {
            it.copy(
                batteryLevel = CcUtils.getBatteryLevel()?.toFloat() ?: 0F
            )
        }
        // Non-daemon timer thread: the first tick runs immediately, then every 10000 ms, and
        // nothing here cancels it.
        Timer("re5h", false).scheduleAtFixedRate(0, 10000L) {
            updateRamInfo()
            // A totalMem above its default of 1 means storage has been read once; after that, a
            // heap over 90% full ends the tick after the RAM reading.
            if (isLowOnHeap() && _uiDeviceInfoState.value.totalMem > 1L) return@scheduleAtFixedRate
            updateMemInfo()
            val isNetAvailable = checkForInternet()
            // Network newly up with no stored settings starts the update but leaves
            // internetAvailable unchanged; the next tick then takes the else branch.
            if (lastInternetAvailable.not() && isNetAvailable && SharedPreferences.lastSettings.isEmpty()) {
                lastInternetAvailable = true
                BackgroundWorker.runSettingsUpdate(true)
            } else {
                lastInternetAvailable = isNetAvailable
                _uiDeviceInfoState.update {
                    it.copy(
                        internetAvailable = isNetAvailable && SharedPreferences.lastSettings.isNotEmpty()
                    )
                }
            }
            // A null reading keeps the previous battery level.
            CcUtils.getBatteryLevel()?.let { newLvl ->
                _uiDeviceInfoState.update {
                    it.copy(
                        batteryLevel = newLvl.toFloat()
                    )
                }
            }
            // Any foreground app other than Settings or this app closes the notification; a null
            // answer leaves it shown.
            UsageStatsUtil.getForegroundApp().apply {
                if (this == null ||
                    this == "com.android.settings" ||
                    this == DemoApp.packageName()
                ) return@apply
                NotificationsUtil.closeNotification(NotificationType.ACCESSIBILITY_HELPER)
            }
        }
    }

    /**
     * Before the first RAM reading both heap values are 0, so 0.0/0 is NaN and the result is
     * false. Example: 470 MB used of 512 MB gives 0.918, which counts as low.
     */
    private fun isLowOnHeap(): Boolean {
        return (_uiDeviceInfoState.value.usedHeap.toDouble() /
                _uiDeviceInfoState.value.totalHeap) > 0.9
    }

    //mem is storage space on /sdcard
    private fun updateMemInfo() {
        try {
            val statFs = StatFs("/sdcard")
            val free = statFs.blockSizeLong * statFs.availableBlocksLong
            val oldFree = freeMem
            val total = statFs.totalBytes
            val oldTotal = _uiDeviceInfoState.value.totalMem
            if (free == oldFree && total == oldTotal) return

            val used = total - free
            val newProgressMem: Double = used.toDouble() / total
            // Small changes are dropped: with 64 GB total, usage must move by about 0.64 GB before
            // used, total and free are published.
            if (abs(_uiDeviceInfoState.value.progressMem - newProgressMem) < 0.01) return
            CcUtils.firebaseSetCustomKeys(
                "StorageTotals",
                "totalMem:${total.toBytesString()}" +
                        "  usedMem:${used.toBytesString()}"
            )
            _uiDeviceInfoState.update {
                it.copy(
                    usedMem = used,
                    totalMem = total,
                    freeMem = free,
                    progressMem = newProgressMem
                )
            }
        } catch (_: Exception) {
        }
    }

    //ram is hw ram available on device, not only apps
    private fun updateRamInfo() {
        val activityManager =
            DemoApp.systemService(Context.ACTIVITY_SERVICE) as ActivityManager? ?: return
        val runtime = Runtime.getRuntime()
        val newTotalHeap = runtime.maxMemory()
        val newUsedHeap = runtime.totalMemory() - runtime.freeMemory()
        val newFreeHeap = runtime.freeMemory()
        val mi = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(mi)
        // Despite the local name, this is the device's whole RAM, so used RAM includes other apps.
        // Example: 8 GB total and 3 GB available give progress 0.625.
        val newAvailableRam = mi.totalMem
        val newFreeMem = mi.availMem
        freeRam = newFreeMem
        val newUsedRam: Long = newAvailableRam - newFreeMem
        val newProgressRam =
            (newUsedRam.toDouble() / newAvailableRam.toDouble())
        // Under a 1% change the heap fields also stay stale, and isLowOnHeap reads them.
        if (abs(_uiDeviceInfoState.value.progressRam - newProgressRam) < 0.01) return
        _uiDeviceInfoState.update {
            it.copy(
                usedRam = newUsedRam,
                progressRam = newProgressRam,
                totalRam = newAvailableRam,
                totalHeap = newTotalHeap,
                usedHeap = newUsedHeap,
                freeHeap = newFreeHeap
            )
        }
    }
}
