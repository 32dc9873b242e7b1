/*
 * Static accessors over the SDK's preferences file. init must run first to create the store,
 * because every other method reads storage and throws NullPointerException while it is null.
 * Writes use commit, which blocks until the value is on disk, so they belong off the main thread.
 * The active flag lives only in memory, is never written to the file, and starts true on every
 * process start.
 */
package app.screenshot;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.UUID;

import pro.userx.server.model.request.ThirdPartyId;
import pro.userx.server.model.response.SendingMethod;

/** The SDK's stored settings: the API key, the device's id and what the server decided. */
public class ApiSettings {
    public static PreferenceStore storage;
    /** Turned off by the server's answer to the config download, for the rest of the run. */
    public static volatile boolean active = true;

    public static void init(Context context) {
        // Also sets PreferenceStore.instance, so both references point at one store.
        storage = PreferenceStore.instance = new PreferenceStore(context);
    }

    public static HashMap<ThirdPartyId, String> loadThirdPartyIds() {
        // With nothing stored, Gson receives null and returns null, which is replaced by an empty
        // map below.
        HashMap<ThirdPartyId, String> ids = new Gson().fromJson(storage.preferences.getString("THIRD_PARTY_IDS", null),
                new TypeToken<HashMap<ThirdPartyId, String>>() {
                }.getType());
        return ids == null ? new HashMap<ThirdPartyId, String>() : ids;
    }

    public static void setVideoQuality(int quality) {
        storage.preferences.edit().putInt("VIDEO_QUALITY", quality).commit();
    }

    public static boolean isRecordingAllowed() {
        // Recording counts as allowed until a false is stored.
        return storage.preferences.getBoolean("ALLOW_RECORD_SESSION", true);
    }

    public static boolean isSdkEnabled() {
        return active;
    }

    public static void setActive(boolean active) {
        ApiSettings.active = active;
    }

    /** A random id of this installation, made on first use. */
    public static synchronized String getExternalDeviceId() {
        // The method is synchronized so that two callers racing on first use cannot each create
        // and store a different id. Every later call returns the stored id.
        String id = storage.preferences.getString("EXTERNAL_DEVICE_ID", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            storage.preferences.edit().putString("EXTERNAL_DEVICE_ID", id).commit();
        }
        return id;
    }

    public static String getApiKey() {
        // Null until a key has been stored.
        return storage.preferences.getString("API_KEY", null);
    }

    /** How long the account stays inactive after the server said so (ms), 0 if it is active. */
    public static long getInactiveTimeout() {
        return storage.preferences.getLong("ACCOUNT_INACTIVE_TIME", 0L);
    }

    public static SendingMethod getSendingMethod() {
        // Defaults to ANY when nothing is stored. A stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        return SendingMethod.valueOf(storage.preferences.getString("SENDING_METHOD", SendingMethod.ANY.name()));
    }

    /** The app's version code the stored account state belongs to. */
    public static long getAccountId() {
        // Returns 0 when nothing has been stored yet.
        return storage.preferences.getLong("VERSION_CODE", 0L);
    }

    public static void setAccountId(long versionCode) {
        storage.preferences.edit().putLong("VERSION_CODE", versionCode).commit();
    }

    public static void setAccountChanged(boolean changed) {
        storage.preferences.edit().putBoolean("ACCOUNT_CHANGED", changed).commit();
    }

    public static void setResetPending(boolean pending) {
        storage.preferences.edit().putBoolean("RESET_PENDING", pending).commit();
    }
}
