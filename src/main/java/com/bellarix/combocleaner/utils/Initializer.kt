/*
 * Coordinates app startup and shutdown as one shared instance. initApplication runs in a
 * Run.launch job. It waits while the activity is stopping, then sets up the SDKs, the antivirus
 * station, the receivers, OpenCV and the database. It skips that setup while appLoaded is already
 * true, and it always ends by calling onCreate and then onResume. Those two steps do work only
 * while initOnCreate or initOnResume is set, and each clears its flag, so every request is served
 * once. onActivityDestroyed stops the stations and clears appLoaded, so the next initApplication
 * repeats the full setup. onTerminate unregisters the receivers.
 */
package com.bellarix.combocleaner.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process
import android.text.TextUtils

import com.bd.android.shared.LicenseActivator
import com.bd.android.shared.cloudcom.BdCloudComm
import com.lantavia.scanner.Scanner
import com.lantavia.websecurity.WebSecurity
import com.bellarix.combocleaner.Billing
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.InAppUpdate
import com.bellarix.combocleaner.broadcastreceiver.BDWebSecurityReceiver
import com.bellarix.combocleaner.broadcastreceiver.MountReceiver
import com.bellarix.combocleaner.broadcastreceiver.PackageReceiver
import com.bellarix.combocleaner.broadcastreceiver.ScreenReceiver
import com.bellarix.combocleaner.database.DbHandler
import com.bellarix.combocleaner.entities.Feature
import com.bellarix.combocleaner.enums.NotificationType
import com.bellarix.combocleaner.screens.checkNavigation
import com.bellarix.combocleaner.stations.AiChatStation
import com.bellarix.combocleaner.stations.AntivirusStation
import com.bellarix.combocleaner.stations.BoosterStation
import com.bellarix.combocleaner.stations.CleanerStation
import com.bellarix.combocleaner.stations.ComboStation
import com.bellarix.combocleaner.stations.InstalledAppsStation
import com.bellarix.combocleaner.stations.MediaStation
import com.bellarix.combocleaner.stations.VpnStation
import com.bellarix.combocleaner.stations.license.LicenseStation
import com.bellarix.combocleaner.workers.PeriodicWorkStation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.opencv.android.OpenCVLoader

class Initializer private constructor() {
    /**
     * Set only when every setup step in initApplication finished without throwing, and cleared by
     * onActivityDestroyed. It decides whether setting initOnResume runs onResume at once and
     * whether initSdk prepares the antivirus station.
     */
    private var appLoaded = false
    private var _initOnResume = false
    var initOnResume: Boolean
        get() = _initOnResume
        set(value) {
            _initOnResume = value
            // The setter runs onResume itself only after setup is done and no onCreate is pending.
            // Otherwise the flag stays set and the onResume call at the end of initApplication
            // picks it up.
            if (value && appLoaded && !initOnCreate)
                Run.launch { onResume() }
        }
    var initOnCreate = false
    private var mountReceiver: MountReceiver? = null
    private var packageReceiver: PackageReceiver? = null
    private var screenReceiver: ScreenReceiver? = null

    companion object {
        /**
         * Built on first access. lazy's default synchronized mode gives concurrent first callers
         * the same object.
         */
        val instance by lazy {
            Initializer()
        }
    }

    private fun initLicenseForScanner() {
        // The per-process license call is made only when this code runs in the scanner process.
        if (isScannerInstance())
            LicenseActivator.initLicenseOnProcess(
                DemoApp.APP_INSTANCE,
                SharedPreferences.lastSettings
            )
    }

    private fun initReceivers() {
        val app = DemoApp.context ?: return
        // Unregisters the receivers from any earlier run first, so a repeated setup does not leave
        // old receivers registered.
        onTerminate()
        mountReceiver = MountReceiver(app)
        packageReceiver = PackageReceiver(app)
        screenReceiver = ScreenReceiver(app)
    }

    private fun onCreate() {
        // Runs only when a create was requested. Because the flag is cleared in finally, a throw
        // or an early return still consumes the request.
        if (!initOnCreate) return
        val activity = DemoApp.activity
        try {
            // After boot there is no activity: this return still runs finally, which schedules the
            // periodic work.
            activity ?: return
            activity.inAppUpdate = InAppUpdate(activity)
            NotificationsUtil.createChannels()
            CleanerStation.prepare()
            InstalledAppsStation.prepare()
            MediaStation.prepare()
            BoosterStation.prepare()
            VpnStation.prepare()
            ComboStation.prepare()
            AiChatStation  // Initialize AI chat station
        } finally {
            initOnCreate = false
            activity?.let { Run.launch { it.initAdsController() } }
            // PeriodicWorkStation.init is scheduled 100 ms later through Run.after, whether or not
            // an activity exists.
            Run.after(100) {
                PeriodicWorkStation.init()
            }
        }
    }

    private fun onResume() {
        // Without an activity the body is skipped, yet the flag below is still cleared, so the
        // resume request is dropped rather than retried.
        if (!initOnResume) return
        DemoApp.activity?.let { activity ->
            activity.inAppUpdate?.onResume()
            NotificationsUtil.updateNotificationSetting()
            LicenseStation // Ensure LicenseStation is initialized
            Billing.queryProducts()
            AntivirusStation.checkPremiumFeatures()
            NotificationsUtil.closeNotification(NotificationType.BACKGROUND_WORKER_APP_OPENED_DATE_TOO_OLD)
            SharedPreferences.lastAppStartDate = System.currentTimeMillis()
            // Computed once per resume and stored on the activity. Only when it is true is
            // checkNavigation posted to the main thread.
            activity.fromNotification = activity.isFromNotification()
            if (activity.fromNotification) {
                Run.launchOnMainThread {
                    checkNavigation()
                }
            }
            MediaStation.startPeriodicMediaScan(1_000)
        }
        // This assignment goes through the setter with false, so it never starts another onResume.
        initOnResume = false
    }

    fun initApplication() {
        Run.launch {
            try {
                // Full setup runs on the first load, or again while the activity is stopping. In
                // the second case it polls every 100 ms until the stopping flag clears.
                if (!appLoaded || DemoApp.ActivityIsStopping) {
                    while (DemoApp.ActivityIsStopping) Thread.sleep(100)

                    DeviceInfo.batteryLevel

                    this@Initializer.initSdk()
                    AntivirusStation.prepare()
                    initReceivers()
                    DemoApp.openCvLoaded = OpenCVLoader.initDebug(false)
                    DemoApp.APP_INSTANCE?.let {
                        // The database is opened in its own IO coroutine, so appLoaded can become
                        // true before DbHandler is ready.
                        CoroutineScope(Dispatchers.IO).launch {
                            DbHandler.instance(it)
                        }
                    }
                    // An exception in any step above skips this line, so the next initApplication
                    // retries the whole setup.
                    appLoaded = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // These run even when setup threw, so pending create and resume requests are
                // always handled.
                onCreate()
                onResume()
            }
        }
    }

    fun initSdk() {
        // With no stored settings every SDK is left uninitialized. initApplication still goes on
        // to prepare the antivirus station and the rest.
        if (SharedPreferences.lastSettings.isEmpty()) {
            return
        }
        val app = DemoApp.APP_INSTANCE ?: return
        LicenseActivator.initLicense(app, SharedPreferences.lastSettings)
        // The web security URL checks go through the cloud client, which needs its settings first.
        BdCloudComm.initialize(app, app.packageName)
        Scanner.initialize(app)
        WebSecurity.initialize(app)
        BDWebSecurityReceiver.registerWebSecReceiver(app)
        initLicenseForScanner()
        // Once the app is loaded, a later initSdk call does not prepare the antivirus station
        // again.
        if (!appLoaded)
            AntivirusStation.prepare()
    }

    fun isScannerInstance(): Boolean {
        val app = DemoApp.APP_INSTANCE ?: return false
        // Finds this process's pid in the running-process list and compares the entry's name with
        // the scanner process name. A missing service, a null list or no match gives false.
        val pid = Process.myPid()
        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager? ?: return false
        var processInfos = am.runningAppProcesses
        if (processInfos == null) {
            return false
        }

        for (processInfo in processInfos) {
            if (processInfo.pid == pid) {
                val processName = processInfo.processName
                if (!TextUtils.isEmpty(processName)
                    && processName == "com.bellarix.combocleaner.phonecleaner:scanner") {
                    return true
                }
            }
        }

        return false
    }

    fun onActivityDestroyed() {
        try {
            // An exception from any stop call skips the remaining stop steps, but the flags below
            // are still reset.
            AntivirusStation.stop()
            CleanerStation.stop()
            InstalledAppsStation.stop()
            MediaStation.stop()
            BoosterStation.stop()
            VpnStation.stop()
            ComboStation.stop()
            Feature.INSTANCE.apply {
                waitTillAllIdle()
                callOnDestroyed()
            }
        } catch (_: Exception) { }
        DemoApp.ActivityDestroyed = true
        DemoApp.ActivityIsStopping = false
        // Forces the next initApplication to run the full setup again.
        appLoaded = false
    }

    fun onTerminate() {
        DemoApp.APP_INSTANCE?.let { app ->
            // The receivers exist only once initApplication has run
            mountReceiver?.let { app.unregisterReceiver(it) }
            packageReceiver?.let { app.unregisterReceiver(it) }
            screenReceiver?.let {
                it.unregister()
                // The screen receiver gets its own unregister call before it is removed from the
                // application.
                app.unregisterReceiver(screenReceiver)
            }
            // Unregistered once: a later application instance has none of these to unregister.
            mountReceiver = null
            packageReceiver = null
            screenReceiver = null
        }
    }
}
