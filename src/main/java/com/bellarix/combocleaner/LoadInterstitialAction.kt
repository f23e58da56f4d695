/*
 * A zero-argument action that asks the activity's ads controller to load an interstitial ad, and
 * does nothing while that controller is null.
 */
package com.bellarix.combocleaner

class LoadInterstitialAction(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() {
        activity.adsController?.loadInterstitialAd()
    }
}
