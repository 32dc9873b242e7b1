/*
 * Holds one shared instance that carries the timer and task fields, and runs the settings step on
 * AsyncTask's shared thread pool. ConfigFetchTask first schedules a new download if asked to, then
 * copies the stored DEBUG flag into Logger.debug, so logging follows the last stored settings.
 * ConfigListener's default reaction to a window change posts attachDrawListener to the lifecycle
 * tracker's handler. The hooking therefore happens on that handler's thread, not on the timer's
 * thread.
 */
package app.screenshot;

import android.os.AsyncTask;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The SDK's timer while an activity is in front (a ConfigTimerTask watching its windows), and the
 * start of the server's settings: their download and their use.
 */
public class ConfigTimer {
    private static final ConfigTimer INSTANCE = new ConfigTimer();
    public Timer timer;
    public TimerTask task;

    public static ConfigTimer getInstance() {
        return INSTANCE;
    }

    public static void start(boolean download) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new ConfigFetchTask(download));
    }

    /** Told by the ConfigTimerTask when the windows in front change: hooks the new ones. */
    public interface ConfigListener {
        default void onWindowsChanged() {
            UserXSdk.LifecycleTracker tracker = UserXSdk.instance.lifecycleTracker;
            tracker.handler.post(tracker::attachDrawListener);
        }
    }

    /** Applies the stored server settings, after asking for a new download when told to. */
    public static class ConfigFetchTask implements Runnable {
        public final boolean download;

        public ConfigFetchTask(boolean download) {
            this.download = download;
        }

        @Override
        public void run() {
            if (download) {
                UserXSdk.instance.scheduleDownload(UserXSdk.getApplication());
            }
            Logger.debug = ApiSettings.storage.preferences.getBoolean("DEBUG", false);
        }
    }
}
