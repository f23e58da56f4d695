/*
 * Robolectric tests of the real-time protection receivers. The shared base switches real-time
 * protection on and boots the app through MainReceiver. It then waits until the Initializer
 * singleton holds both receivers, and each subclass sends a system broadcast and watches the
 * notifications that follow. Because the scan through the licence gate ends in a refusal, each
 * test then reads the receiver's private scan callback by reflection. It hands that callback the
 * engine's real result for a file holding the test text and checks the infected notification. The
 * mount test goes on to tap that notification and follow it into MainActivity's antivirus results.
 */
package com.bellarix.combocleaner.broadcastreceiver

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.NotificationActionActivity
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.entities.AntivirusItem
import com.bellarix.combocleaner.enums.NotificationType
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.AntivirusStation
import com.bellarix.combocleaner.utils.Initializer
import com.bellarix.combocleaner.utils.SharedPreferences
import com.lantavia.antimalware.falx.BDAVSDK
import com.lantavia.scanner.IResponseScan
import com.lantavia.scanner.ResultInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Real-time protection: the receivers the app registers at its start scan through the scanner SDK.
 * One class per receiver: the app registers them once per process.
 */
@RunWith(RobolectricTestRunner::class)
abstract class RealTimeProtection {
    protected val app = ApplicationProvider.getApplicationContext<DemoApp>()
    /**
     * A getter, so every read wraps the NotificationManager again and sees the notifications as
     * they stand at that moment.
     */
    protected val manager get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The standard EICAR antivirus test text, which scanners report as a threat. Files written
     * with it make the engine return an infected result.
     */
    protected val eicar = "X5O!P%@AP[4\\PZX54(P^)7CC)7}\$EICAR-STANDARD-" + "ANTIVIRUS-TEST-FILE!\$H+H*"

    /**
     * Polls condition every 20 ms and drains the main looper between polls, so posted and delayed
     * work such as notification posts and cancels gets to run. The deadline is checked only after
     * a failed check, so a condition that is already true returns at once. Past millis it throws
     * AssertionError.
     */
    protected fun waitFor(millis: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Reads a private field of the Initializer singleton by reflection. It stays null until the
     * boot path has created that receiver, which is what startAfterBoot waits for.
     */
    protected fun receiver(name: String): Any? =
        Initializer::class.java.getDeclaredField(name).apply { isAccessible = true }.get(Initializer.instance)

    /** The receiver's scan callback, which the scanner calls behind the licence gate. */
    protected fun response(receiver: Any, name: String) =
        receiver.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(receiver) as IResponseScan

    /**
     * Scans the file with the engine and copies its kind and threat name into a ResultInfo whose
     * sPackage is target. The package test passes a package name and the mount test passes the
     * file's path.
     */
    protected fun engineResult(file: File, target: String) =
        BDAVSDK(app, null).scanFile(file.path).let { ResultInfo().apply { sPackage = target; result = it.kind; sThreatName = it.threatName } }

    /**
     * WorkManager gets a synchronous executor before the boot broadcast, so any work that boot
     * enqueues runs inline. The settings and realtime flags are set before MainReceiver handles
     * BOOT_COMPLETED, and that handling is what fills packageReceiver and mountReceiver.
     */
    @Before fun startAfterBoot() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        SharedPreferences.lastSettings = "sdk-settings"
        SharedPreferences.realtimeOn = true
        MainReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        waitFor(15_000) { receiver("packageReceiver") != null && receiver("mountReceiver") != null }
    }

}

class PackageReceiverScanTest : RealTimeProtection() {
    @Test fun newPackageIsScannedAndNotified() {
        // The licence refuses: the refusal is no threat, so the clean notice shows and closes after 5 s.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.fresh")))
        // First the clean notice has to appear. The next wait then needs it gone, and its 8 s
        // bound leaves room over the 5 s auto-close.
        waitFor(5_000) { manager.getNotification(NotificationType.ON_INSTALL_CLEAN.value) != null }
        waitFor(8_000) { manager.getNotification(NotificationType.ON_INSTALL_CLEAN.value) == null }

        val apk = File(app.filesDir, "fresh.apk").apply { writeText(eicar) }
        // Calls the callback directly, as the scanner would after a granted licence. The
        // notification is read on the next line with no wait.
        response(receiver("packageReceiver")!!, "packageScanResponse").ResponseScanFinished(arrayListOf(engineResult(apk, "org.fresh")))
        val infected = manager.getNotification(NotificationType.ON_INSTALL_INFECTED.value)
        // "android.title" is the key that Notification stores the title under in its extras.
        assertEquals(app.getString(R.string.OnInstallNotificationTitleInfected), infected.extras.getCharSequence("android.title").toString())
    }

}

class MountReceiverScanTest : RealTimeProtection() {
    @Test fun mountedVolumeIsScannedAndTheNotificationOpensTheResults() {
        val volume = File(app.filesDir, "usb").apply { mkdirs() }
        // A directory under filesDir acts as the mounted volume, and its file URI is the
        // broadcast's data.
        app.sendBroadcast(Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(volume)))
        waitFor(5_000) { manager.getNotification(NotificationType.ON_MOUNT_CLEAN.value) != null }

        val sample = File(volume, "game.apk").apply { writeText(eicar) }
        // The target is the sample's full path, and that path is what later appears as the result
        // item's packageName.
        response(receiver("mountReceiver")!!, "mountScanResponse").ResponseScanFinished(arrayListOf(engineResult(sample, sample.path)))
        val infected = manager.getNotification(NotificationType.ON_MOUNT_INFECTED.value)
        assertEquals(app.getString(R.string.OnMountNotificationTitleInfected), infected.extras.getCharSequence("android.title").toString())

        // A tap goes through NotificationActionActivity, which opens the app with the results.
        Robolectric.buildActivity(NotificationActionActivity::class.java, shadowOf(infected.contentIntent).savedIntent).create()
        // NotificationActionActivity's create starts MainActivity. Robolectric only records that
        // intent, so the test takes it from the app's shadow and builds the activity by hand.
        val open = shadowOf(app).nextStartedActivity
        val activity = Robolectric.buildActivity(MainActivity::class.java, open).setup().get()
        assertEquals(StationStatus.RESULTS, AntivirusStation.currentStatus())
        // single() also asserts that the results list holds exactly one item.
        assertEquals(sample.path, (AntivirusStation.currentResultList().single() as AntivirusItem).uiState.value.packageName)
        waitFor(15_000) { activity.getCurrentScreen() == Screen.AntivirusScreen.route }
    }
}
