// Stand-in for Google Play services' AdvertisingIdClient (play-services-ads-identifier). The served
// 17.0.0 asks the Google-signed Play services app for the id over Binder, which Robolectric
// lacks, so it throws there. This stands for the device's id: a random UUID made once per install,
// with ad tracking not limited. Adjust's Util reads it too, by reflection on these names.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

public class AdvertisingIdClient {
    /**
     * Runs on any thread and throws nothing, whereas the real call throws IllegalStateException on
     * the main thread and declares checked exceptions.
     */
    public static Info getAdvertisingIdInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("advertising_id", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).commit();
        }
        return new Info(id, false);
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTracking;

        public Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
