package com.bellarix.combocleaner;

import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.jvm.functions.Function1;

/**
 * The variant is fixed at construction, so one instance always takes the same path.
 */
public final class InAppUpdateSuccessListener implements OnSuccessListener {
    public final int variant;
    public final Function1 callback;

    public InAppUpdateSuccessListener(Function1 callback, int variant) {
        this.variant = variant;
        this.callback = callback;
    }

    @Override // com.google.android.gms.tasks.OnSuccessListener
    public final void onSuccess(Object it) {
        // Variant 0 goes to invokeOnSuccess; any other value goes to invokeOnResume, both with the
        // same callback.
        switch (variant) {
            case 0:
                InAppUpdate.invokeOnSuccess(it, callback);
                return;
            default:
                InAppUpdate.invokeOnResume(it, callback);
                return;
        }
    }
}
