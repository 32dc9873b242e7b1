/*
 * On each tick, hashes the windows of the current activity. When the hash differs from the
 * previous one, it stores the new hash, counts the change as user interaction and calls the
 * listener. windowsHash starts at 0, so the first tick reports a change unless its hash is also 0.
 */
package app.screenshot;

import android.os.SystemClock;

import java.util.TimerTask;

/** Checks the windows of the activity in front on each tick and tells the listener of a change. */
public class ConfigTimerTask extends TimerTask {
    public final ConfigTimer.ConfigListener listener;
    private long windowsHash;

    public ConfigTimerTask(ConfigTimer timer, ConfigTimer.ConfigListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            long hash = ScreenshotUtils.getWindowsHash(ActivityTracker.getCurrentActivity());
            if (hash != windowsHash) {
                windowsHash = hash;
                SessionState.lastInteraction = SystemClock.elapsedRealtime();
                listener.onWindowsChanged();
            }
        } catch (Throwable th) {
            Logger.logError("ConfigTimerTask", th);
        }
    }
}
