package com.bd.android.shared.config;

/**
 * Remote configuration values read by the SDK modules.
 */
public interface IConfigSource {
    long getLong(String key);
}
