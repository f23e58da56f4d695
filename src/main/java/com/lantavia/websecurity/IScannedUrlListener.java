package com.lantavia.websecurity;

/**
 * Told the outcome of a URL check made by WebSecurityTasks.
 */
public interface IScannedUrlListener {
    void onCleanUrl(String url);

    void onDetectInfectedUrl(String url);
}
