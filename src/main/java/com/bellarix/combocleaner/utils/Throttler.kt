/*
 * Blocks the caller so that consecutive throttle calls are at least limit ms apart (100 by
 * default). Because init records a time, the first explicit call may already wait.
 */
package com.bellarix.combocleaner.utils

class Throttler(private var limit: Long = 100) {

    private var lastThrottle: Long = 0

    init {
        throttle()
    }

    fun throttle(overrideLimit: Long? = null){
        val delta = System.currentTimeMillis() - lastThrottle
        val throttleLimit = overrideLimit ?: limit
        if(delta < throttleLimit){
            Thread.sleep(throttleLimit-delta)
        }
        lastThrottle = System.currentTimeMillis()
    }
}
