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
        // Variant 0 is the check at start and any other value the one on resume; both hand the
        // update info to the callback.
        switch (variant) {
            case 0:
                callback.invoke(it);
                return;
            default:
                callback.invoke(it);
                return;
        }
    }
}
