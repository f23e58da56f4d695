/*
 * Runs tasks one at a time on a single worker thread that exits after 30 idle seconds, using an
 * unbounded queue. Every task is wrapped in a NotifyingFuture, so submit can return it as an
 * INotifyingFuture.
 */
package com.bd.android.shared.asyncs;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs submitted tasks on a background pool as NotifyingFutures.
 */
public class BdExecutorService extends ThreadPoolExecutor implements INotifyingExecutorService {

    public BdExecutorService() {
        super(1, 1, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Without this call, the single core thread would never time out.
        allowCoreThreadTimeOut(true);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Callable<T> callable) {
        return new NotifyingFuture<T>(callable);
    }

    @Override
    protected <T> RunnableFuture<T> newTaskFor(Runnable runnable, T value) {
        return new NotifyingFuture<T>(runnable, value);
    }

    @Override
    public <T> INotifyingFuture<T> submit(Callable<T> task) {
        // super.submit builds the task through newTaskFor above, so the object it returns is a
        // NotifyingFuture.
        return (INotifyingFuture<T>) super.submit(task);
    }
}
