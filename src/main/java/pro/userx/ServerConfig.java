/*
 * Holds the SDK's storage folder, which init sets once from the application context. The server
 * address is read from a system property each time it is asked for.
 */
package pro.userx;

import android.content.Context;

import java.io.File;

/**
 * Where the SDK talks to and keeps its files. The server's base URL is the setting
 * {@code userx.baseUrl} (a system property), by default the SDK's own host.
 */
public class ServerConfig {
    public static File filesDir;

    public static void init(Context context) {
        filesDir = new File(context.getApplicationContext().getFilesDir(), "userx");
    }

    /** The folder of the stored sessions, events, crashes and frames. */
    public static String getImageDir() {
        // Creates the folder if it is absent. init must have run first, or filesDir is still null.
        filesDir.mkdirs();
        return filesDir.getPath();
    }

    public static String baseUrl() {
        return System.getProperty("userx.baseUrl", "https://console.tracelet.example/");
    }
}
