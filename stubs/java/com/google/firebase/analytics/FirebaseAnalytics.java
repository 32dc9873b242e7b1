// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics). The served 17.4.0 is a
// client of the Google Play services measurement service and needs that service and a Firebase
// app id at run time, which Robolectric lacks. This keeps what would be sent, in the process.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    /** Logged events as "name Bundle[...]", oldest first. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final Map<String, String> userProperties = new ConcurrentHashMap<>();
    public volatile String userId;

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * Keeps every name as given, whereas the SDK drops events whose names are reserved or too
     * long.
     */
    public void logEvent(String name, Bundle params) {
        events.add(name + " " + params);
    }

    public void setUserId(String id) {
        userId = id;
    }

    public void setUserProperty(String name, String value) {
        userProperties.put(name, value);
    }
}
