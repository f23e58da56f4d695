/*
 * Checks two paths of BDTaskScheduler against a WorkManager test instance. The first is a one-off
 * task: once its delay is marked met, it broadcasts to the app's own package and its stored record
 * is removed. The second moves old periodic records from one preferences file to another. The
 * record with interval 3600 gains a flex of 300 seconds, and the one with interval 0 is not
 * carried over when no reporter is passed.
 */
package com.bd.android.shared.scheduler

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class BDTaskSchedulerTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before fun setUp() {
        // SynchronousExecutor runs each worker on the calling thread, so the broadcast has already
        // been sent by the time setInitialDelayMet returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
            Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @Test fun dueOneOffTaskBroadcastsAndMigratedPeriodicTaskGetsFiveMinutesFlex() {
        val scheduler = BDTaskScheduler.getInstance(context)
        scheduler.scheduleOneOffTaskRelease(7, "test.ACTION", "payload", 60, false, true)
        val tag = "test.ACTION" + BDTaskScheduler.ONE_OFF_SUFIX
        // single() fails the test unless exactly one work item carries the one-off tag.
        val work = WorkManager.getInstance(context).getWorkInfosByTag(tag).get().single()

        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(work.id)

        val sent = shadowOf(context as android.app.Application).broadcastIntents.single { it.action == "test.ACTION" }
        assertEquals(7, sent.getIntExtra("request_code", 0))
        assertEquals("payload", sent.getStringExtra("payload"))
        assertEquals(context.packageName, sent.`package`)
        assertNull(scheduler.optStringData(tag)) // a one-off record is dropped when it runs

        // Migration of old records (same test: the scheduler keeps the first context it gets).
        val old = context.getSharedPreferences("BDTaskScheduler.preferences", Context.MODE_PRIVATE)
        old.edit().putString("a.periodic", """{"action":"a","interval":3600}""")
            .putString("b.periodic", """{"action":"b","interval":0}""").commit()

        scheduler.scheduleOldTasksWithWorkManager(null) // interval 0 with no reporter is skipped

        val records = context.getSharedPreferences("WorkManager.preferences", Context.MODE_PRIVATE)
        // 300 seconds is the five minutes of flex named in the test.
        assertEquals(300L, JSONObject(records.getString("a.periodic", null)!!).getLong("flex"))
        assertFalse(records.contains("b.periodic"))
        assertEquals(0, old.all.size)
    }
}
