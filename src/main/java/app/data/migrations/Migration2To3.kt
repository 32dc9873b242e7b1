/*
 * Upgrades the database from version 2 to 3. It empties and reloads only the levels table and
 * recopies every bundled image, so stories and level_results rows are kept.
 */
package app.data.migrations

import android.content.Context
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.mivotor.hiddenobjects.data.repo.LevelLoader
import java.io.File
import java.io.FileOutputStream

class Migration2To3(private val appContext: Context) : Migration(2, 3) {

    override fun migrate(db: SupportSQLiteDatabase) {
        db.apply {
            // Old level rows are removed, so the reload replaces them instead of adding to them.
            execSQL("DELETE FROM levels")

            LevelLoader().load(this, appContext.assets.open("cfg/levels"))

            // Copy the bundled images into internal storage
            appContext.assets.list("imgs")?.forEach { fileName ->
                appContext.assets.open("imgs/$fileName").use { input ->
                    FileOutputStream(File(appContext.filesDir, fileName), false).use { output ->
                        input.copyTo(output, 2048)
                    }
                }
            }
        }
    }
}
