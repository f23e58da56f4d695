// Stand-in for Google User Messaging Platform consent (com.google.android.ump:user-messaging-platform),
// which no registry here serves. Plain stand-in: consent is "not required", so no form is ever shown.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
    private static final ConsentInformation NOT_REQUIRED = (activity, params, onSuccess, onFailure) ->
            onSuccess.onConsentInfoUpdateSuccess();

    private UserMessagingPlatform() {
    }

    public static ConsentInformation getConsentInformation(Context context) {
        return NOT_REQUIRED;
    }

    /** Consent is not required, so no form is shown and the listener hears "dismissed, no error". */
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        listener.onConsentFormDismissed(null);
    }
}
