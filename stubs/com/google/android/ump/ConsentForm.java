// Stand-in for Google User Messaging Platform consent (com.google.android.ump:user-messaging-platform),
// which no registry here serves. Plain stand-in: consent is "not required", so no form is ever shown.
package com.google.android.ump;

import androidx.annotation.Nullable;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        /** formError is null when the form step ended without an error. */
        void onConsentFormDismissed(@Nullable FormError formError);
    }
}
