// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads), which no registry here serves.
// Plain stand-in: every ad load answers "no ad" (no fill); only the members the app calls.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;
    private final String domain;

    public AdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }
}
