/*
 * Runs MediaWorker three times on the same five test photos and counts the rows it writes to the
 * Media table. With the battery at 10 it indexes nothing, with the battery charged but little free
 * storage it indexes nothing, and with both restored it indexes all five. After each change of
 * condition the test calls waitFor on DeviceInfo, because DeviceInfo learns of the change through
 * the app's own receivers and threads, not at once.
 */
package com.bellarix.combocleaner.workers

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestWorkerBuilder
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.database.DbHandler
import com.bellarix.combocleaner.utils.DeviceInfo
import com.bellarix.combocleaner.utils.Initializer
import com.bellarix.combocleaner.utils.NotificationsUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class MediaWorkerSkipTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()


    private fun battery(level: Int) = context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100))

    private fun indexed() = android.database.DatabaseUtils.queryNumEntries(DbHandler.instance(context)!!.readableDatabase, "Media")

    private fun analyse() =
        TestWorkerBuilder.from(context, MediaWorker::class.java, Executors.newSingleThreadExecutor()).build().doWork()

    @Test
    fun theWorkerSkipsOnLowBatteryOrLowStorageAndNotifiesOnceItHasAnalysed() {
        MediaTestImages.device(context)
        MediaTestImages.mediaStore()
        battery(10)
        Initializer.instance.onActivityDestroyed()
        Initializer.instance.initApplication()
        // Unlike MediaTestImages.restartedApp, this wait leaves out the battery check, because the
        // battery is meant to be low here.
        waitFor(20_000) { DemoApp.openCvLoaded && DeviceInfo.freeMem > 200_000_000 }
        DbHandler.instance(context)!!.writableDatabase.delete("Media", null, null)
        MediaTestImages.insert(context, context.getExternalFilesDir(null)!!)

        // Confirms that the low level reached DeviceInfo, so the empty index that follows comes
        // from the battery check.
        assertEquals(10f, DeviceInfo.batteryLevel)
        analyse()
        assertEquals(0L, indexed())
        // charged, but storage is almost full (100 MB free)
        battery(80)
        ShadowStatFs.registerStats("/sdcard", 1_000_000, 25_000, 25_000)
        waitFor(25_000) { DeviceInfo.batteryLevel > 15 && DeviceInfo.freeMem < 200_000_000 }
        analyse()
        assertEquals(0L, indexed())
        // 500,000 free blocks at the shadow's 4096-byte block size is about 2 GB, above the
        // 200,000,000 the wait checks for.
        ShadowStatFs.registerStats("/sdcard", 1_000_000, 500_000, 500_000)
        waitFor(25_000) { DeviceInfo.freeMem > 200_000_000 }
        analyse()
        // Five is the number of photos that MediaTestImages.insert writes.
        assertEquals(5L, indexed())
        // the "analysed" notification waits for the app's minute tick in the background
        NotificationsUtil.sendDelayedNotification(context)
        assertTrue(shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty())
    }
}
