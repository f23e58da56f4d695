package com.lantavia.websecurity;

/**
 * Receives the result of WebSecurity.ScanUrl, on the main thread.
 */
public interface IResponseWebSecurity {
    void ResponseWebSecurity(ResultInfo result);
}
