package com.bd.android.shared.crash;

/**
 * Receives breadcrumbs and caught exceptions from the SDK for the host's crash reporting.
 */
public interface ICrashReporter {
    void log(String message);

    void report(Throwable throwable);
}
