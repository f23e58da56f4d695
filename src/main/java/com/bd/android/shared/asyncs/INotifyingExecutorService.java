/*
 * Submits a task and returns a future whose result listener can be set.
 */
package com.bd.android.shared.asyncs;

import java.util.concurrent.Callable;

public interface INotifyingExecutorService {
    <T> INotifyingFuture<T> submit(Callable<T> task);
}
