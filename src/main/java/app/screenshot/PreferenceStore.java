/*
 * Opens the SDK's private preferences file by name. Android returns one shared SharedPreferences
 * object per file name within a process, so every store reads and writes the same values.
 */
package app.screenshot;

import android.content.Context;
import android.content.SharedPreferences;

/** The SDK's SharedPreferences file. */
public class PreferenceStore {
    public static PreferenceStore instance;
    public final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences("userx_settings", Context.MODE_PRIVATE);
    }
}
