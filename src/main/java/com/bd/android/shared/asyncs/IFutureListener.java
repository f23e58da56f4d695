package com.bd.android.shared.asyncs;

/**
 * resultCode: 0 = ok, 1 = error, 2 = cancelled. The result is null unless resultCode is 0.
 */
public interface IFutureListener<V> {
    void onResult(V result, int resultCode);
}
