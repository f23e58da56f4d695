package com.bellarix.combocleaner.ads;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

import l7.a_2;
import l7.c_2;

/**
 * One object serves as both the reward listener and the consent-failure listener around a single
 * callback.
 */
public final class AdsCallback implements OnUserEarnedRewardListener, ConsentInformation.OnConsentInfoUpdateFailureListener {

    public final x6.b_2 callback;

    public AdsCallback(x6.b_2 callback) {
        this.callback = callback;
    }

    @Override // com.google.android.ump.ConsentInformation.OnConsentInfoUpdateFailureListener
    public void onConsentInfoUpdateFailure(FormError formError) {
        // The callback must implement both c_2 and a_2; otherwise one of these casts throws
        // ClassCastException.
        AdsController.invokeCallbackWithError((c_2) this.callback, formError);
    }

    @Override // com.google.android.gms.ads.OnUserEarnedRewardListener
    public void onUserEarnedReward(RewardItem item) {
        AdsController$showRewardedAd$1$1$1.onUserEarnedReward((a_2) this.callback, item);
    }
}
