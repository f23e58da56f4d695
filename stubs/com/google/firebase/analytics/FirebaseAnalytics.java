// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), which no registry here serves. Plain
// stand-in: events are recorded locally (kept in memory and written to the log), nothing is sent anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final List<String> loggedEvents = new ArrayList<>();

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (loggedEvents) {
            loggedEvents.add(name);
        }
        Log.d("FirebaseAnalytics", "event " + name + (params == null ? "" : " " + params));
    }
}
