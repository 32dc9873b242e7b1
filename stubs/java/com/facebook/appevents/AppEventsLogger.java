// Stand-in for Facebook's AppEventsLogger (com.facebook.android:facebook-core). The served 7.1.0
// fails resolution under Maven (androidx.legacy:legacy-support-core-utils), and needs an
// initialised Facebook SDK with an app id. Events are kept in the process's queue instead of
// being flushed to the vendor's host.
package com.facebook.appevents;

import android.content.Context;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppEventsLogger {
    /** Names of the logged events, oldest first, for all loggers of the process. */
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        EVENTS.add(eventName);
    }
}
