// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics, not served here): logged
// events are kept in memory on this device; nothing is sent anywhere.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArrayList

class FirebaseAnalytics private constructor() {
    val events = CopyOnWriteArrayList<Pair<String, Bundle?>>()

    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
    }

    companion object {
        private val instance = FirebaseAnalytics()

        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
