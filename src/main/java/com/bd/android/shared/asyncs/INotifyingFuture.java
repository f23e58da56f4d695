package com.bd.android.shared.asyncs;

import android.os.Looper;

import java.util.concurrent.RunnableFuture;

/**
 * A future that tells its listener once it is done; with a looper, the listener runs on it.
 */
public interface INotifyingFuture<V> extends RunnableFuture<V> {
    void setListener(IFutureListener<V> listener);

    void setListener(IFutureListener<V> listener, Looper looper);
}
