/*
 * Scans synchronously: prepare calls scan at once, and scan stores the VPN check as the extra
 * boolean and marks the station finished before it runs the callback. A caller therefore sees the
 * result by the time it is notified. openVpn does not depend on the scan and needs only a current
 * activity.
 */
package com.bellarix.combocleaner.stations

import android.content.Intent
import android.net.VpnService
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.CleanerResultItem
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.utils.Run

/**
 * VPN tile: extraBoolean tells whether a VPN app (an app with a VpnService) is installed
 * ("Installed") or not ("Recommended"); a tap opens the system VPN settings.
 */
object VpnStation : StationBase<CleanerResultItem>() {
    init {
        titleResId = R.string.VPN
        icon = R.drawable.ic_vpn
        onlyForSideMenu = false
    }

    private fun isVpnAppInstalled(): Boolean {
        // With no package manager the answer is false, the same as when no VPN app is found.
        val services = DemoApp.packageManager()?.queryIntentServices(Intent(VpnService.SERVICE_INTERFACE), 0) ?: return false
        // This app's own VPN service is excluded, so a service that only this package declares
        // still gives false.
        return services.any { it.serviceInfo?.packageName != DemoApp.packageName() }
    }

    override fun prepare() {
        super.prepare()
        scan()
    }

    override fun scan(scanFinishCallback: (() -> Unit)?) {
        updateExtraBoolean(isVpnAppInstalled())
        updateStatus(StationStatus.FINISHED)
        scanFinishCallback?.invoke()
    }

    fun openVpn() {
        val activity = DemoApp.activity ?: return
        // If startActivity fails, for example because no screen handles this action, the exception
        // is swallowed and the tap does nothing.
        val intent = Intent("android.net.vpn.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        Run.launchOnMainThread {
            try {
                activity.startActivity(intent)
            } catch (_: Exception) {
            }
        }
    }
}
