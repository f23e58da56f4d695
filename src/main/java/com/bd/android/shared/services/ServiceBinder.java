/*
 * Binder that returns the bound service through a weak reference, so getService gives null before
 * onBind or once the service has been garbage-collected.
 */
package com.bd.android.shared.services;

import android.os.Binder;

import java.lang.ref.WeakReference;

import org.jetbrains.annotations.Nullable;

public final class ServiceBinder<T> extends Binder {
    @Nullable
    private WeakReference<T> weakService;

    @Nullable
    public final T getService() {
        return weakService != null ? weakService.get() : null;
    }

    public final void onBind(T ref) {
        weakService  = new WeakReference<T>(ref);
    }

}
