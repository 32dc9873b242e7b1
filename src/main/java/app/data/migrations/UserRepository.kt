/*
 * Opens the private preferences file named user when the object is built, and exposes it for
 * callers to read and write.
 */
package app.data.migrations

import android.content.Context
import android.content.SharedPreferences

/**
 * The user's own settings, e.g. the A/B story config file that SeedDatabaseCallback loads.
 */
class UserRepository(context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("user", Context.MODE_PRIVATE)
}
