// Stand-in for Kidoz's utilities (an ad SDK, not served): the members the event logger calls.
package com.kidoz.sdk.api.general.utils;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class Utils {
    /** A Handler bound to the given looper (a static class, so it holds no outer instance). */
    public static class StaticHandler extends Handler {
        public StaticHandler(Looper looper) {
            super(looper);
        }
    }

    /** A stable id for this app and developer on this install: a name-based UUID of the two. */
    public static String generateUniqeDeviceID(String appId, String developerId) {
        return UUID.nameUUIDFromBytes((appId + "/" + developerId).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
