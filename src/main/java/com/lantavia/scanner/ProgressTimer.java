package com.lantavia.scanner;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Estimates the progress of a scan from the time it is expected to take: progress grows linearly
 * from 0 to maxProgress over expectedDurationMs and stays there. Updates are posted on the main
 * thread, one per step of progress (at most two per second), until maxProgress or cancel.
 */
class ProgressTimer {

    interface Callback {
        void onProgressUpdate(int progress);
    }

    private static final long MIN_TICK_MS = 500;

    private final int mMaxProgress;
    private final long mExpectedDurationMs;
    private final Callback mCallback;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mStartTime = -1;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            int progress = getProgress();
            mCallback.onProgressUpdate(progress);
            if (progress < mMaxProgress) {
                mHandler.postDelayed(this, getTickMs());
            }
        }
    };

    public ProgressTimer(int maxProgress, long expectedDurationMs, Callback callback) {
        mMaxProgress = maxProgress;
        mExpectedDurationMs = expectedDurationMs;
        mCallback = callback;
    }

    private long getTickMs() {
        return Math.max(MIN_TICK_MS, mExpectedDurationMs / Math.max(1, mMaxProgress));
    }

    public void start() {
        mStartTime = SystemClock.elapsedRealtime();
        mHandler.postDelayed(mTick, getTickMs());
    }

    public void cancel() {
        mHandler.removeCallbacks(mTick);
    }

    /**
     * 0 before start.
     */
    public int getProgress() {
        if (mStartTime < 0) {
            return 0;
        }
        long elapsed = SystemClock.elapsedRealtime() - mStartTime;
        if (mExpectedDurationMs <= 0 || elapsed >= mExpectedDurationMs) {
            return mMaxProgress;
        }
        return (int) (elapsed * mMaxProgress / mExpectedDurationMs);
    }
}
