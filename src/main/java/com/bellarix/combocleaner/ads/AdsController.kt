/*
 * Gathers ad consent, then loads and shows interstitial and rewarded full-screen ads for one
 * Activity. Ads are skipped for premium users and during an ad-free period after installation.
 * Callers run gatherConsent, preload with loadInterstitialAd or loadRewardedAd, and later call
 * showAd, which shows the cached interstitial if one is ready. Each ad type is cached in a
 * nullable field that is cleared when the ad is dismissed or fails to show, and a new load then
 * starts. onDestroy detaches the callbacks and drops the cached ads.
 */
package com.bellarix.combocleaner.ads

import android.annotation.SuppressLint
import android.app.Activity
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.FormError
import com.google.android.ump.UserMessagingPlatform
import com.bellarix.combocleaner.Constants
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.MainActivity
import com.bellarix.combocleaner.MainActivityUiState
import com.bellarix.combocleaner.utils.Run
import com.bellarix.combocleaner.utils.SharedPreferences
import com.bellarix.combocleaner.utils.ToastHelper
import kotlin.time.Duration.Companion.seconds

class AdsController(private val activity: Activity) {
    /**
     * Obtained once in init; it holds the consent state that gatherConsent updates.
     */
    private val consentInformation: ConsentInformation

    /**
     * Guards interstitial loading only, so overlapping loadInterstitialAd calls start no second
     * request while one is in flight; both load callbacks clear it.
     */
    private var adIsLoading = false
    private var mInterstitialAd: InterstitialAd? = null
    private var mRewardedAd: RewardedAd? = null
    /**
     * Holds the continuation last passed to showAd; onDestroy resets it to a no-op.
     */
    private var mCallback: () -> Unit = {}

    init {
        consentInformation = UserMessagingPlatform.getConsentInformation(activity)
    }

    fun gatherConsent(callback: (FormError?) -> Unit) {
        val params = ConsentRequestParameters.Builder()
        // Sets child-directed treatment, a G content rating cap and the listed test device ids on
        // the global MobileAds configuration, so every later ad request uses them.
        val builder = MobileAds.getRequestConfiguration().toBuilder()
            .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
            .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
            .setTestDeviceIds(
                listOf(
                    "167B9DACC7E9193B0C887E155AC2D7F6",
                    "9BC289A8077E7D11FF18CF4C64785F9F",
                    "2B26755359B2F9457F87DBBBB91CF594"
                )
            )
            .build()
        MobileAds.setRequestConfiguration(builder)
        params.setTagForUnderAgeOfConsent(false)

        // If the info update succeeds, the form is loaded and shown only when the SDK requires it,
        // and callback gets its FormError or null. If the update fails, the error goes through
        // AdsCallback.
        consentInformation.requestConsentInfoUpdate(activity, params.build(),
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                    callback(it)
                }
            },
            AdsCallback(callback)
        )
    }

    private fun shouldShowAds(): Boolean {
        // Premium users never see ads, whatever the install age.
        if(MainActivity.mainActivityUiState.value.premium) return false

        // Time elapsed since installation
        val installationDate = (System.currentTimeMillis() / 1000 - SharedPreferences.installationDate).seconds
        // Compares elapsed seconds. For example, now at 1,000,500 s and an install at 1,000,000 s
        // gives 500 s. With an adsFreeDuration of 600 s this returns false.
        return Constants.adsFreeDuration <= installationDate
    }

    /**
     * Returns true only when a cached interstitial is handed to show. Otherwise the continuation
     * runs at once and false is returned.
     */
    private fun showInterstitialAd(callback: () -> Unit): Boolean {
        if(!shouldShowAds()) {
            callback()
            return false
        }

        if (mInterstitialAd != null) {
            // The continuation runs when the ad appears or fails to show, not on dismissal. Both
            // dismissal and failure drop the used ad and start loading the next one.
            mInterstitialAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    mInterstitialAd = null
                    Run.launchOnMainThread {
                        loadInterstitialAd()
                    }
                }

                override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                    mInterstitialAd = null
                    Run.launchOnMainThread {
                        loadInterstitialAd()
                    }
                    callback()
                }

                override fun onAdShowedFullScreenContent() {
                    callback()
                }
            }
            // Showing is posted to the main thread, so true is returned before the ad is on
            // screen.
            Run.launchOnMainThread {
                mInterstitialAd?.show(activity)
            }
            return true
        }

        if(Constants.isDebug) ToastHelper.showToast("Should Show ad, but ad is not loaded", 3000)

        // Starts a load so a later showAd can succeed, while the current flow goes on without an
        // ad.
        Run.launchOnMainThread {
            loadInterstitialAd()
        }
        callback()
        return false
    }


    @SuppressLint("VisibleForTests")
    fun loadInterstitialAd() {
        if (MainActivity.mainActivityUiState.value.premium) return

        // Skips if a request is in flight or an ad is already cached, so at most one interstitial
        // is held.
        if(adIsLoading || mInterstitialAd != null) return
        adIsLoading = true

        val adRequest = AdRequest.Builder().build()

        // Both outcomes reset adIsLoading. A failure leaves mInterstitialAd null, so the next show
        // attempt triggers another load.
        InterstitialAd.load(
            activity, Constants.adUnitId, adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    mInterstitialAd = interstitialAd
                    adIsLoading = false
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    mInterstitialAd = null
                    adIsLoading = false
                }
            }
        )
    }

    private fun showRewardedAd(callback: () -> Unit) {
        if(!shouldShowAds()) {
            callback()
            return
        }

        if (mRewardedAd != null) {
            // The show waits one second and uses DemoApp.activity, not the constructor's activity.
            // If that is null by then, nothing is shown and the continuation is not invoked.
            Run.after(1000) {
                val activity = DemoApp.activity ?: return@after

                Run.launchOnMainThread {
                    // AdsCallback wraps the continuation and is passed as the reward listener.
                    mRewardedAd?.show(activity, AdsCallback(callback))
                }
            }
        } else {
            // With no cached ad, a load starts and the continuation runs at once.
            loadRewardedAd()
            callback()
        }
    }

    @SuppressLint("VisibleForTests")
    internal fun loadRewardedAd() {
        if(MainActivity.mainActivityUiState.value.premium) return

        // There is no in-flight flag here, so each call that passes these checks issues its own
        // load request.
        val activity = DemoApp.activity ?: return
        Run.launchOnMainThread {
            val adRequest = AdRequest.Builder().build()
            val rewardedAdLoadCallback = object : RewardedAdLoadCallback() {
                override fun onAdLoaded(rewardedAd: RewardedAd) {
                    mRewardedAd = rewardedAd
                    // Callbacks are attached as soon as the ad loads, so a dismissal clears the
                    // field and starts the next load.
                    setRewardedAdCallbacks()
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    mRewardedAd = null
                }
            }
            RewardedAd.load(
                activity,
                Constants.adUnitId,
                adRequest,
                rewardedAdLoadCallback
            )
        }
    }

    fun onDestroy() {
        // Detaching the full-screen callbacks means a late dismissal cannot trigger a reload
        // through this controller.
        mInterstitialAd?.fullScreenContentCallback = null
        mRewardedAd?.fullScreenContentCallback = null
        mInterstitialAd = null
        mRewardedAd = null
        mCallback = {}
    }

    fun setRewardedAdCallbacks() {
        mRewardedAd?.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdClicked() {
                // Called when a click is recorded for an ad.
            }

            override fun onAdDismissedFullScreenContent() {
                // Dismissal reloads for the next show. A failure to show only clears the field, so
                // the next showRewardedAd falls back to loading.
                mRewardedAd = null
                loadRewardedAd()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                mRewardedAd = null
            }

            override fun onAdImpression() {
                // Called when an impression is recorded for an ad.
            }

            override fun onAdShowedFullScreenContent() {
                // Called when ad is shown.
            }
        }
    }

    /**
     * Records the continuation, then takes the interstitial path. False means the continuation has
     * already run.
     */
    fun showAd(callback: () -> Unit): Boolean {
        mCallback = callback
        return showInterstitialAd(callback)
    }
}
