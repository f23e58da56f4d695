package com.bellarix.combocleaner.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.lantavia.websecurity.ResultInfo
import com.bellarix.combocleaner.WebSecurityAlert
import com.bellarix.combocleaner.extensions.getSerializable

import localbroadcast.LocalBroadcasts
import localbroadcast.ReceiverEntry

/**
 * Registers through LocalBroadcasts rather than the system, so it only receives URL scan results
 * broadcast in-process.
 */
class BDWebSecurityReceiver : BroadcastReceiver() {

    companion object {

        private lateinit var sWebSecBroadcastReceiver: BDWebSecurityReceiver

        @JvmStatic
        fun registerWebSecReceiver(context: Context) {
            // Each call creates and registers a new instance; instances from earlier calls stay in
            // both maps.
            sWebSecBroadcastReceiver = BDWebSecurityReceiver()
            val intentFilter = IntentFilter("com.lantavia.websecurity.URL_SCAN_RESULT")
            val broadcasts = LocalBroadcasts.getInstance(context)
            val receiver = sWebSecBroadcastReceiver
            // Record the receiver and map each filter action to it
            synchronized(broadcasts.receivers) {
                val entry = ReceiverEntry(intentFilter, receiver)
                // Both maps are changed under the receivers lock, so a receiver and its action
                // entries are added together.
                var entries = broadcasts.receivers[receiver]
                if (entries == null) {
                    entries = ArrayList(1)
                    broadcasts.receivers[receiver] = entries
                }
                entries.add(entry)
                // The same entry is listed under every filter action, so a lookup by action
                // reaches this receiver.
                for (i in 0 until intentFilter.countActions()) {
                    val action = intentFilter.getAction(i)
                    var actionEntries = broadcasts.actions[action]
                    if (actionEntries == null) {
                        actionEntries = ArrayList(1)
                        broadcasts.actions[action] = actionEntries
                    }
                    actionEntries.add(entry)
                }
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action ?: return

        if (action == "com.lantavia.websecurity.URL_SCAN_RESULT") {
            val resultInfo: ResultInfo = intent.getSerializable(
                    "URL_RESULT",
                    ResultInfo::class.java
            ) ?: return
            // Alerts only when resultConnection is 200 and the first resultUrl element is not 1;
            // the size check keeps the index in range.
            if ((resultInfo.resultConnection == 200 && (resultInfo.resultUrl.size >= 1) && (resultInfo.resultUrl[0] != 1))) {
                // Starting an activity from a receiver's context requires FLAG_ACTIVITY_NEW_TASK.
                context.startActivity(
                        Intent(context, WebSecurityAlert::class.java)
                                .setClassName(
                                        "com.bellarix.combocleaner.phonecleaner",
                                        "com.bellarix.combocleaner.WebSecurityAlert"
                                )
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                .putExtra("URL_RESULT", resultInfo)
                )
            }
        }
    }
}
