/*
 * Captures one moment in three ways when constructed: wall-clock millis, a synced time when
 * SyncedTime is ready, and the elapsed-realtime tick.
 */
package pro.userx.server.model.request;

import android.os.SystemClock;

import time.sync.clock.provider.SyncedTime;

import com.google.gson.annotations.SerializedName;

public class Times {
    @SerializedName(value = "deviceTime")
    public long deviceTime;
    @SerializedName(value = "syncTime")
    public Long syncTime;
    @SerializedName(value = "tick")
    public long tick;

    public Times() {
        this.deviceTime = System.currentTimeMillis();
        // If SyncedTime is not ready or throws, syncTime stays null and Gson leaves it out of the
        // JSON.
        try {
            if (SyncedTime.isReady()) {
                syncTime = SyncedTime.getDate().getTime();
            }
        } catch (Exception ignore) {

        }
        // The tick counts from boot and clock changes do not move it, so ticks from two Times can
        // be subtracted to get a duration.
        tick = SystemClock.elapsedRealtime();
    }

    public long getTick() {
        return tick;
    }
}
