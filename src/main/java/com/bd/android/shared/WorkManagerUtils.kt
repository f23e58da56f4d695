package com.bd.android.shared

import android.content.Context
import androidx.work.Configuration
import androidx.work.WorkManager

/**
 * Synchronized so two callers cannot both see no instance and both run the initialization below.
 */
@Synchronized
fun getSafeWMInstance(context: Context): WorkManager {
    // Initialization runs only when the library holds no instance yet.
    if (!WorkManager.isInitialized()) {
        WorkManager.initialize(context.applicationContext, Configuration.Builder().build())
    }
    return WorkManager.getInstance(context)
}
