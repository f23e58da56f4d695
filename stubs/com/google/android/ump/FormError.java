// Stand-in for Google User Messaging Platform consent (com.google.android.ump:user-messaging-platform),
// which no registry here serves. Plain stand-in: consent is "not required", so no form is ever shown.
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    public FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }
}
