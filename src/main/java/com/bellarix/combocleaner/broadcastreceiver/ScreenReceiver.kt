/*
 * Tracks whether the screen is on and, while it is, sends a notification through NotificationsUtil
 * right away and then every minute. Constructing the receiver registers it on DemoApp.context for
 * screen-on, screen-off, user-present and boot-completed broadcasts, then runs screenOnChanged
 * once. Because screenOn starts true, a new instance starts the timer at once. onReceive updates
 * the shared companion flags and calls screenOnChanged again. That either restarts the timer and
 * stamps screenOnDate, or cancels the timer and clears the stamp.
 */
package com.bellarix.combocleaner.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.bellarix.combocleaner.DemoApp
import com.bellarix.combocleaner.utils.NotificationsUtil
import com.bellarix.combocleaner.utils.Run
import java.util.Timer
import java.util.TimerTask
import kotlin.time.DurationUnit
import kotlin.time.toDuration

class ScreenReceiver(
    var context: Context
) : BroadcastReceiver() {

    /**
     * Holds the one active repeating timer. It is replaced on each restart and cancelled when the
     * screen goes off.
     */
    private var timer:Timer? = null

    init {
        val intentFilter = IntentFilter(Intent.ACTION_SCREEN_ON)
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        intentFilter.addAction(Intent.ACTION_USER_PRESENT)
        intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED)
        DemoApp.context?.registerReceiver(
            this, intentFilter
        )
        screenOnChanged()
    }

    private fun screenOnChanged(){
        if(screenOn){
            screenOnDate = System.currentTimeMillis()
            // startTimer runs asynchronously through Run.launch, so by the time it runs the screen
            // may already be off. The guard in startTimer covers that case.
            Run.launch { startTimer() }
        }
        else {
            // This locks the same monitor as the @Synchronized startTimer, so a cancel cannot
            // interleave with a timer being swapped in.
            synchronized(this) { timer?.cancel() }
            screenOn = false
            screenOnDate = 0
        }
    }

    // Sends the delayed notification right away and then once a minute.
    @Synchronized
    private fun startTimer() {
        if (!screenOn) return
        // One minute converted to milliseconds, which is 60000 ms between sends.
        val interval = 1.toDuration(DurationUnit.MINUTES).toLong(DurationUnit.MILLISECONDS)
        timer?.cancel()
        timer = Timer("screenReceiver timer").apply {
            scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    NotificationsUtil.sendDelayedNotification(context)
                }
            }, 0, interval)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Keeps the latest context so the timer task sends with it.
        this.context = context
        if(intent.action == Intent.ACTION_SCREEN_ON)
            screenOn = true
        if(intent.action == Intent.ACTION_SCREEN_OFF)
            screenOn = false
        // User-present and boot-completed leave screenOn unchanged but still reach this call.
        // While the screen is on, they restart the timer and reset screenOnDate.
        screenOnChanged()
    }

    fun unregister(){
        timer?.cancel()
    }

    companion object {
        /**
         * The time in milliseconds when the screen was last seen on, or 0 while it is off. It
         * lives in the companion object, so every instance shares it.
         */
        var screenOnDate: Long = 0
        var screenOn: Boolean = true
    }
}
