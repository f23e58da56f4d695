package com.bellarix.combocleaner

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.WorkManagerTestInitHelper
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement

/**
 * A test WorkManager whose workers never run: the work that the app schedules at start stays queued, so it races none
 * of the test's own steps. Installed before the activity starts (rule order 0).
 */
class QueuedWork : TestRule {
    override fun apply(base: Statement, description: Description): Statement {
        WorkManagerTestInitHelper.initializeTestWorkManager(ApplicationProvider.getApplicationContext(), Configuration.Builder().setExecutor {}.build())
        return base
    }
}
