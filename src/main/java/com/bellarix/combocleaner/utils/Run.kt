/*
 * Runs work after a delay on a background thread, or on the main thread. Every delayed variant
 * goes through after, which starts a new thread for each call and sleeps it. Once started, the
 * wait cannot be cancelled.
 */
package com.bellarix.combocleaner.utils

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object Run {

    fun launch(action: () -> Unit) {
        // A delay of 1 ms still moves the action off the calling thread.
        launch(1, action)
    }

    fun launch(delayMs: Long, action: () -> Unit) {
        after(delayMs) { action() }
    }

    fun after(delayMs: Long, process: () -> Unit){
        Thread {
            Thread.sleep(delayMs)
            process()
        }.start()
    }

    /**
     * Runs the given action on the main thread.
     */
    fun launchOnMainThread(action: () -> Unit) {
        // On the main thread the action runs at once. From any other thread it is posted to the
        // main looper's queue and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            Handler(Looper.getMainLooper()).post { action() }
        }
    }

    fun launchOnMainThreadAfter(delay: Long, action: () -> Unit) {
        Run.after(delay) {
            Run.launchOnMainThread {
                action()
            }
        }
    }

    fun launchSuspend(action: suspend () -> Unit) {
        // The suspend action runs inside runBlocking on the background thread from after, blocking
        // that thread until the coroutine ends.
        Run.after(1) { runBlocking { launch { action() } } }
    }
}
