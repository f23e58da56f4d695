// Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics): custom keys are kept in
// memory on this device; nothing is sent anywhere.
package com.google.firebase.crashlytics

import com.google.firebase.Firebase
import java.util.concurrent.ConcurrentHashMap

class FirebaseCrashlytics internal constructor() {
    val customKeys = ConcurrentHashMap<String, String>()

    internal companion object {
        val instance = FirebaseCrashlytics()
    }
}

val Firebase.crashlytics: FirebaseCrashlytics
    get() = FirebaseCrashlytics.instance

class KeyValueBuilder(private val crashlytics: FirebaseCrashlytics) {
    fun key(key: String, value: String) {
        crashlytics.customKeys[key] = value
    }
}

fun FirebaseCrashlytics.setCustomKeys(init: KeyValueBuilder.() -> Unit) {
    KeyValueBuilder(this).init()
}
