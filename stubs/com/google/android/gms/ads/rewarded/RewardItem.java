// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here serves.
// Plain stand-in: every ad load answers "no ad" (no fill); only the members the app calls.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
