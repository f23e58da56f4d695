package com.bd.android.shared.config;

/**
 * Told when the configuration changed, so the module can re-read its values.
 */
public interface IConfigListener {
    void update();
}
