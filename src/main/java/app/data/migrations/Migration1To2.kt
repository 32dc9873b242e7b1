/*
 * Upgrades the database from version 1 to 2. It empties the stories and levels tables, adds
 * level_results, reloads both tables from bundled config assets, and recopies every bundled image
 * into app storage.
 */
package app.data.migrations

import android.content.Context
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.mivotor.hiddenobjects.data.repo.LevelLoader
import com.mivotor.hiddenobjects.data.repo.StoryLoader
import java.io.File
import java.io.FileOutputStream

class Migration1To2(private val appContext: Context) : Migration(1, 2) {

    override fun migrate(db: SupportSQLiteDatabase) {
        db.apply {
            // Rows are cleared first, so the loaders fill empty tables rather than adding to the
            // old data.
            execSQL("DELETE FROM stories")
            execSQL("DELETE FROM levels")

            // IF NOT EXISTS lets the statement pass if the table is already there. levelId as
            // primary key allows one result row per level, and stars and userTime may be null.
            execSQL(
                "CREATE TABLE IF NOT EXISTS level_results (" +
                    "`levelId` INTEGER NOT NULL, " +
                    "`stars` INTEGER, " +
                    "`userTime` INTEGER, " +
                    "PRIMARY KEY(`levelId`))"
            )

            // Both loaders write through this migration's own database handle, so their inserts
            // land in the database being upgraded.
            StoryLoader().load(this, appContext.assets.open("cfg/stories"))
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
