// Stand-in for Amplitude's client (see Amplitude.java): events, user id and user properties are
// kept here instead of being uploaded.
package com.amplitude.api;

import android.app.Application;
import android.content.Context;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.json.JSONObject;

public class AmplitudeClient {
    /** Logged events as "name {properties}", oldest first. */
    public final List<String> events = new CopyOnWriteArrayList<>();
    public final Map<String, Object> userProperties = new ConcurrentHashMap<>();
    public volatile String userId;

    public AmplitudeClient initialize(Context context, String apiKey) {
        return this;
    }

    public AmplitudeClient enableForegroundTracking(Application app) {
        return this;
    }

    public void logEvent(String eventType, JSONObject eventProperties) {
        events.add(eventType + " " + eventProperties);
    }

    public AmplitudeClient setUserId(String userId) {
        this.userId = userId;
        return this;
    }

    public void identify(Identify identify) {
        userProperties.putAll(identify.set);
        identify.setOnce.forEach(userProperties::putIfAbsent);
    }
}
