/*
 * FutureTask that reports its outcome to one listener once, whichever comes last: the task
 * finishing, which calls done(), or the listener being set, which calls runWhenDone(). The
 * AtomicBoolean lets only the first of these two paths notify. When a Looper is given, the report
 * is posted to a Handler on that Looper. Otherwise it runs on the thread that finished the task or
 * the thread that set the listener.
 */
package com.bd.android.shared.asyncs;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public class NotifyingFuture<V> extends FutureTask<V> implements INotifyingFuture<V> {

    private volatile IFutureListener<V> listener = null;
    private volatile Looper delegateLooper = null;
    private final AtomicBoolean executed = new AtomicBoolean();

    /**
     * Posted Runnable that carries the future and the listener as they were when the report was
     * posted.
     */
    public static class TaskCompletionRunner<V> implements Runnable {
        private final RunnableFuture<V> future;
        private final IFutureListener<V> listener;

        public TaskCompletionRunner(RunnableFuture<V> future, IFutureListener<V> listener) {
            this.future = future;
            this.listener = listener;
        }

        @Override
        public void run() {
            notifyCompletion(listener, future);
        }
    }

    public static void notifyCompletion(IFutureListener listener, RunnableFuture future) {
        callObservers(listener, future);
    }

    // result codes: 0 = ok, 1 = error, 2 = cancelled
    private static void callObservers(IFutureListener listener, RunnableFuture future) {
        // Cancellation is checked first. get() does not block here because the future is already
        // done, and an exception thrown by the task arrives as an ExecutionException and maps to
        // code 1.
        if (future.isCancelled()) {
            listener.onResult(null, 2);
        } else {
            try {
                listener.onResult(future.get(), 0);
            } catch (InterruptedException | ExecutionException e) {
                listener.onResult(null, 1);
            }
        }
    }

    public NotifyingFuture(Callable<V> callable) {
        super(callable);
    }

    public NotifyingFuture(Runnable runnable, V result) {
        super(runnable, result);
    }

    @Override
    public void setListener(IFutureListener<V> listener) {
        this.listener = listener;
        runWhenDone();
    }

    @Override
    public void setListener(IFutureListener<V> listener, Looper oposite) {
        // The looper is stored before setListener so that a task that has already finished is
        // reported on that looper.
        this.delegateLooper = oposite;
        setListener(listener);
    }

    public RunnableFuture<V> delegateFuture() {
        return this;
    }

    @Override
    public void done() {
        // With no listener yet, the once-flag stays unset, so a later setListener can still
        // deliver the result.
        if (listener == null) {
            return;
        }
        notifyListenerOnce();
    }

    public void notifyListener() {
        if (delegateLooper != null) {
            new Handler(delegateLooper).post(new TaskCompletionRunner<V>(delegateFuture(), listener));
        } else {
            callObservers(listener, this);
        }
    }

    public void notifyListenerOnce() {
        if (!executed.getAndSet(true)) {
            notifyListener();
        }
    }

    public void runWhenDone() {
        if (isDone()) {
            notifyListenerOnce();
        }
    }
}
