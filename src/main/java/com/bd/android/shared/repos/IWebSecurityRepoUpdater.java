package com.bd.android.shared.repos;

/**
 * The caller module that keeps the state of the WebSecurity component.
 */
public interface IWebSecurityRepoUpdater {
    void updateStatus(boolean status);
}
