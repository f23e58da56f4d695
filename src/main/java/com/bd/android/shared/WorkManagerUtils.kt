package com.bd.android.shared

import android.content.Context
import androidx.work.a_2
import androidx.work.i0_2
import androidx.work.v_2
import q5.r_2

/**
 * Synchronized so two callers cannot both see no instance and both run the initialization below.
 */
@Synchronized
fun getSafeWMInstance(context: Context): i0_2 {
    // Reads the current instance under the same lock the library uses
    val workManager: r_2? = synchronized(r_2.m) {
        r_2.k ?: r_2.l
    }
    // Initialization runs only when neither field read above is set.
    if (workManager == null) {
        r_2.e(context.applicationContext, a_2(v_2(0)))
    }
    return r_2.d(context)
}
