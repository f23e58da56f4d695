/*
 * Checks the app's in-app update prompt under Robolectric. PlayUpdates replaces
 * AppUpdateManagerFactory.create so that each InAppUpdate gets the library's FakeAppUpdateManager,
 * and its companion keeps the last manager built. The test sees no prompt while no update is out,
 * then sees the immediate flow on a new InAppUpdate once one is, and then sees no prompt from a
 * third InAppUpdate inside the interval.
 */
package com.bellarix.combocleaner

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.bellarix.combocleaner.utils.SharedPreferences
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper

/**
 * instrumentedPackages lets Robolectric apply the shadow to the Play update library's factory
 * class.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [InAppUpdateTest.PlayUpdates::class], instrumentedPackages = ["com.google.android.play.core.appupdate"])
class InAppUpdateTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Test-only: Play's updates through the app-update library's own fake. */
    @Implements(AppUpdateManagerFactory::class)
    class PlayUpdates {
        companion object {
            var updateOut = false
            /**
             * This is replaced on every create, so the assertions always see the manager of the
             * latest InAppUpdate.
             */
            var manager: FakeAppUpdateManager? = null

            @JvmStatic
            @Implementation
            fun create(context: Context): AppUpdateManager =
                FakeAppUpdateManager(context).also { if (updateOut) it.setUpdateAvailable(2); manager = it }
        }
    }

    @Test
    fun noUpdateShowsNothingAndAnUpdateIsOfferedAtMostOncePerInterval() {
        rule.waitUntil(15_000) { rule.activity.inAppUpdate != null }
        // Runs what was posted to the main looper, so the update check's callbacks finish before
        // the assertions.
        ShadowLooper.idleMainLooper()
        assertFalse(PlayUpdates.manager!!.isImmediateFlowVisible)
        assertEquals(-1L, SharedPreferences.lastAppUpdateDate)
        // An update is out: the next start offers it at once.
        PlayUpdates.updateOut = true
        rule.runOnUiThread { InAppUpdate(rule.activity) }
        rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); PlayUpdates.manager!!.isImmediateFlowVisible }
        // Within Constants.appUpdateInterval the next start doesn't ask again.
        rule.runOnUiThread { InAppUpdate(rule.activity) }
        ShadowLooper.idleMainLooper()
        // This new manager also has an update available, so the hidden flow comes from the app's
        // own interval check.
        assertFalse(PlayUpdates.manager!!.isImmediateFlowVisible)
    }
}
