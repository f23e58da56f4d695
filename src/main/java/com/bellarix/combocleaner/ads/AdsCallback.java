package com.bellarix.combocleaner.ads;

import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.FormError;

import kotlin.Function;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * One object serves as both the reward listener and the consent-failure listener around a single
 * callback.
 */
public final class AdsCallback implements OnUserEarnedRewardListener, ConsentInformation.OnConsentInfoUpdateFailureListener {

    public final Function<Unit> callback;

    public AdsCallback(Function<Unit> callback) {
        this.callback = callback;
    }

    @Override // com.google.android.ump.ConsentInformation.OnConsentInfoUpdateFailureListener
    public void onConsentInfoUpdateFailure(FormError formError) {
        // The consent failure passes the error to a (FormError) -> Unit callback, the reward calls
        // a () -> Unit one; the other cast would throw ClassCastException.
        ((Function1<FormError, Unit>) this.callback).invoke(formError);
    }

    @Override // com.google.android.gms.ads.OnUserEarnedRewardListener
    public void onUserEarnedReward(RewardItem item) {
        ((Function0<Unit>) this.callback).invoke();
    }
}
