/*
 * Runs whole cleanings in MainActivity under Robolectric with two shadows. One makes every
 * interstitial load succeed and counts loads and shows. The other wraps the review library's fake
 * manager and counts review prompts. Each test sets the installation date, premium state and the
 * cleaned counters in SharedPreferences, then runs ClearStationTask until CleanerStation reports
 * FINISHED and checks the counters. The shadow counters live in companion objects, so they add up
 * across tests in one JVM, and most tests compare against values read first.
 */
package com.bellarix.combocleaner

import android.app.Activity
import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.bellarix.combocleaner.enums.StationStatus
import com.bellarix.combocleaner.screens.Screen
import com.bellarix.combocleaner.stations.CleanerStation
import com.bellarix.combocleaner.stations.ClearStationTask
import com.bellarix.combocleaner.utils.SharedPreferences
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper

/** The interstitial and the rating prompt at the end of a cleaning (ClearStationTask), for free and premium users. */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [AdsAndRateTest.FilledInterstitial::class, AdsAndRateTest.RecordedReview::class],
    instrumentedPackages = ["com.google.android.gms.ads.interstitial", "com.google.android.play.core.review"]
)
class AdsAndRateTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /** Test-only: an ad network with an interstitial for every request (the app's stand-in has none). */
    @Implements(InterstitialAd::class)
    class FilledInterstitial {
        companion object {
            var loads = 0
            var shows = 0
            /**
             * When true, show reports a failure through the content callback instead of showing;
             * the test that sets it clears it in a finally block.
             */
            var failToShow = false

            @JvmStatic
            @Implementation
            fun load(context: Context, adUnitId: String, request: AdRequest, callback: InterstitialAdLoadCallback) {
                loads++
                callback.onAdLoaded(object : InterstitialAd() {
                    private var content: FullScreenContentCallback? = null
                    override fun getFullScreenContentCallback() = content
                    override fun setFullScreenContentCallback(callback: FullScreenContentCallback?) { content = callback }
                    override fun show(activity: Activity) {
                        // The Elvis Unit lets this early return type-check whether or not a
                        // callback was set; the failure path neither counts a show nor calls the
                        // dismiss callback.
                        if (failToShow) return content?.onAdFailedToShowFullScreenContent(AdError(0, "not shown", "test")) ?: Unit
                        shows++
                        content?.onAdShowedFullScreenContent()
                        content?.onAdDismissedFullScreenContent()
                    }
                })
            }
        }
    }

    /** Test-only: Play review through the library's own fake, counting the prompts shown. */
    @Implements(ReviewManagerFactory::class)
    class RecordedReview {
        companion object {
            var prompts = 0

            @JvmStatic
            @Implementation
            fun create(context: Context): ReviewManager {
                val play = FakeReviewManager(context)
                // Kotlin class delegation forwards every other ReviewManager call to the library's
                // fake; only launchReviewFlow is overridden, so that prompts can be counted.
                return object : ReviewManager by play {
                    override fun launchReviewFlow(activity: Activity, info: ReviewInfo): Task<Void> {
                        prompts++
                        return play.launchReviewFlow(activity, info)
                    }
                }
            }
        }
    }

    private fun nowSeconds() = System.currentTimeMillis() / 1000

    /** Over the cleaned-size threshold for an ad. */
    private fun overAdThreshold() {
        // One above the configured setting, so the threshold is already passed before the cleaning
        // ends.
        SharedPreferences.showAdAfterCleanerCleaned = SharedPreferences.showAdAfterCleanerCleanedSetting + 1
    }

    private fun cleaningEnds() {
        CleanerStation.updateStatus(StationStatus.CLEANING)
        ClearStationTask()
        // Robolectric's main looper runs posted work only when idled, so each poll idles it before
        // the station status is read.
        rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); CleanerStation.currentStatus() == StationStatus.FINISHED }
    }

    @Before
    fun adsControllerAfterConsent() {
        // The app has started and drawn its first screen before a cleaning navigates elsewhere.
        rule.waitUntil(15_000) { rule.activity.getCurrentScreen() == Screen.FirstLaunchScreen.route }
        rule.waitForIdle()
        rule.waitUntil(15_000) { rule.activity.adsController != null }
        // Consent through UMP, then the first interstitial loads for a free user.
        rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); FilledInterstitial.loads > 0 }
    }

    @Test
    fun afterTheAdsFreePeriodTheInterstitialShowsWhenTheCleanedThresholdIsPassed() {
        // Sets the installation one hour (3600 s) past the end of the ads-free period, so an ad is
        // due.
        SharedPreferences.installationDate = nowSeconds() - (Constants.adsFreeDuration.inWholeSeconds + 3600)
        val loads = FilledInterstitial.loads
        overAdThreshold()
        cleaningEnds()
        assertEquals(1, FilledInterstitial.shows)
        assertEquals(0L, SharedPreferences.showAdAfterCleanerCleaned)
        // The dismissed ad is replaced by a new one.
        rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); FilledInterstitial.loads == loads + 1 }
    }

    @Test
    fun anInterstitialThatFailsToShowLetsTheCleaningFinishAndLoadsANewOne() {
        SharedPreferences.installationDate = nowSeconds() - (Constants.adsFreeDuration.inWholeSeconds + 3600)
        val loads = FilledInterstitial.loads
        FilledInterstitial.failToShow = true
        // The flag is reset in finally even if the wait times out, because the shadow's state is
        // static.
        try { overAdThreshold(); cleaningEnds() } finally { FilledInterstitial.failToShow = false }
        // A failed show still leads to a new load, which shows up as one more than the count taken
        // before.
        rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); FilledInterstitial.loads == loads + 1 }
    }

    @Test
    fun noAdDuringTheAdsFreePeriodNorForPremiumAndTheCleaningGoesOn() {
        val shows = FilledInterstitial.shows
        // Installed now, so still inside the ads-free period: the counter is left above the
        // threshold, untouched.
        SharedPreferences.installationDate = nowSeconds()
        overAdThreshold()
        cleaningEnds()
        assertEquals(SharedPreferences.showAdAfterCleanerCleanedSetting + 1, SharedPreferences.showAdAfterCleanerCleaned)
        // Installation date 0 puts the install long before the ads-free period ends, so only
        // premium can keep the ad away.
        SharedPreferences.installationDate = 0
        PaidBilling.paid()
        try {
            cleaningEnds()
            // Premium resets the counter just as a shown ad does, yet the show count stays at its
            // starting value.
            assertEquals(0L, SharedPreferences.showAdAfterCleanerCleaned)
            assertEquals(shows, FilledInterstitial.shows)
        } finally {
            // Restores the free state for the tests that follow, even when an assertion fails.
            PaidBilling.unpaid()
        }
    }

    @Test
    fun playReviewIsAskedAfterTheCleanedThresholdAtMostOncePerPeriod() {
        // With the ad counter at zero no interstitial is due, so only the rating path runs.
        SharedPreferences.showAdAfterCleanerCleaned = 0
        SharedPreferences.rateAppAfterCleanerCleaned = SharedPreferences.rateAppAfterCleanerCleanedSetting + 1
        cleaningEnds()
        rule.waitUntil(5_000) { ShadowLooper.idleMainLooper(); RecordedReview.prompts == 1 }
        assertEquals(0L, SharedPreferences.rateAppAfterCleanerCleaned)
        // Asked again within Constants.appRateFreeDuration: no second prompt.
        SharedPreferences.rateAppAfterCleanerCleaned = SharedPreferences.rateAppAfterCleanerCleanedSetting + 1
        cleaningEnds()
        // A single idle lets any posted prompt run before the count is checked again.
        ShadowLooper.idleMainLooper()
        assertEquals(1, RecordedReview.prompts)
    }
}
