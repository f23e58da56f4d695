package com.bellarix.combocleaner.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lantavia.websecurity.ResultInfo
import com.bellarix.combocleaner.WebSecurityAlert
import com.bellarix.combocleaner.extensions.getSerializable

/**
 * Registers through LocalBroadcastManager rather than the system, so it only receives URL scan results
 * broadcast in-process.
 */
class BDWebSecurityReceiver : BroadcastReceiver() {

    companion object {

        private lateinit var sWebSecBroadcastReceiver: BDWebSecurityReceiver

        @JvmStatic
        fun registerWebSecReceiver(context: Context) {
            // Each call replaces the instance that an earlier call registered.
            if (::sWebSecBroadcastReceiver.isInitialized)
                LocalBroadcastManager.getInstance(context).unregisterReceiver(sWebSecBroadcastReceiver)
            sWebSecBroadcastReceiver = BDWebSecurityReceiver()
            val intentFilter = IntentFilter("com.lantavia.websecurity.URL_SCAN_RESULT")
            // The web security SDK sends its results through the same LocalBroadcastManager
            // singleton, which files the receiver under every action of the filter.
            LocalBroadcastManager.getInstance(context).registerReceiver(sWebSecBroadcastReceiver, intentFilter)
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
