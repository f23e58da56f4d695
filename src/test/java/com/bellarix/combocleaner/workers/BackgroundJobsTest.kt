/*
 * Covers two background duties of the workers. First, a boot broadcast to MainReceiver must
 * enqueue each periodic worker exactly once as unique work. The Initializer's receivers are then
 * unregistered and their fields cleared, because that singleton outlives the test application.
 * Second, with notifications on and channels created, a BackgroundWorker run only queues its
 * reminder. A ScreenReceiver's timer then posts it, and the test checks its layout and channel and
 * that the app start date was updated.
 */
package com.bellarix.combocleaner.workers

import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.FakeDevice
import com.bellarix.combocleaner.R
import com.bellarix.combocleaner.broadcastreceiver.MainReceiver
import com.bellarix.combocleaner.broadcastreceiver.ScreenReceiver
import com.bellarix.combocleaner.enums.NotificationType
import com.bellarix.combocleaner.stations.SettingsStation
import com.bellarix.combocleaner.utils.Initializer
import com.bellarix.combocleaner.utils.NotificationsUtil
import com.bellarix.combocleaner.utils.SharedPreferences
import java.util.concurrent.Executors
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val app = ApplicationProvider.getApplicationContext<DemoApp>()

    /**
     * Idles the main looper on each pass, so work posted there can run while the condition is
     * polled every 50 ms.
     */
    private fun waitFor(millis: Long, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (!condition()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    @Test
    fun bootSchedulesThePeriodicWorkersOnce() {
        // The synchronous executor runs enqueued work on the calling thread.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        // all-files access was granted before the reboot
        FakeDevice.grantPermissions()
        MainReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val workManager = WorkManager.getInstance(app)
        // The unique work name is the Class's toString(), for example "class
        // com.bellarix.combocleaner.workers.BackgroundWorker".
        fun scheduled(worker: Class<*>) = workManager.getWorkInfosForUniqueWork(worker.toString()).get()
        // The workers are scheduled 5 s apart.
        waitFor(20_000) { scheduled(BackgroundWorker::class.java).isNotEmpty() }
        // These are checked without waiting, so they are expected to be enqueued no later than
        // BackgroundWorker.
        assertEquals(1, scheduled(MediaWorker::class.java).size)
        assertEquals(1, scheduled(CCDBWorker::class.java).size)
        // A size of 1 means the boot enqueued this work once and not again.
        assertEquals(1, scheduled(BackgroundWorker::class.java).size)
        // The start registered the receivers on this test's application: unregister them here, so
        // the next test's application does not try to.
        Initializer.instance.onTerminate()
        for (name in listOf("mountReceiver", "packageReceiver", "screenReceiver"))
            // Nulls the private receiver fields on the shared Initializer through reflection, so
            // the next test's application starts without them.
            Initializer::class.java.getDeclaredField(name).apply { isAccessible = true }.set(Initializer.instance, null)
    }

    @Test
    fun theReminderOfTheBackgroundWorkerIsPostedByTheScreenTimerWhileInBackground() {
        // An earlier activity may have turned the notification switch off (no POST_NOTIFICATIONS here).
        SettingsStation.changeNotificationsOnOff(true)
        NotificationsUtil.createChannels()
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Exactly two channels are created.
        assertEquals(2, manager.notificationChannels.size)
        SharedPreferences.lastSettingsDate = System.currentTimeMillis()
        // A start date of 0 sets up the condition under which the reminder checked below is
        // expected.
        SharedPreferences.lastAppStartDate = 0
        val worker = TestWorkerBuilder<BackgroundWorker>(app, Executors.newSingleThreadExecutor()).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        // The reminder is a delayed type: only queued until the screen timer posts it.
        assertEquals(0, manager.size())
        // Creating the receiver starts the screen timer that posts queued notifications.
        val receiver = ScreenReceiver(app)
        try {
            waitFor(5_000) { manager.size() > 0 }
        } finally {
            // The receiver is unregistered even on a timeout, so its timer does not outlive this
            // test.
            receiver.unregister()
        }
        // The notification id is the type's value.
        val notification = manager.getNotification(NotificationType.BACKGROUND_WORKER_APP_OPENED_DATE_TOO_OLD.value)
        assertEquals(R.layout.notification_heads_up, notification.contentView.layoutId)
        assertEquals("ComboCleaner_notifications_channel_HIGH", notification.channelId)
        // The start date was 0 before the run and is now within the last minute.
        assertTrue(System.currentTimeMillis() - SharedPreferences.lastAppStartDate < 60_000)
    }
}
