/*
 * Fills a newly created database. onCreate loads stories from the asset path stored under
 * story_config_filename in UserRepository's preferences, or cfg/stories_abtest_1230 if none is
 * set. It then loads levels from cfg/levels and copies every bundled image. onOpen is empty, so
 * later opens leave data as it is.
 */
package app.data.migrations

import android.content.Context
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import com.mivotor.hiddenobjects.data.repo.LevelLoader
import com.mivotor.hiddenobjects.data.repo.StoryLoader
import java.io.File
import java.io.FileOutputStream

class SeedDatabaseCallback(private val appContext: Context, private val userRepository: UserRepository) :
    RoomDatabase.Callback() {

    /**
     * Runs only when Room creates the file; upgraded databases get their data from the migrations
     * instead.
     */
    override fun onCreate(db: SupportSQLiteDatabase) {
        db.run {
            // getString is typed nullable, so the default is repeated after ?:. A stored path that
            // names no asset makes open throw, and creation fails.
            StoryLoader().load(db = this,
                stream = appContext.assets.open(
                    userRepository.prefs.getString(
                        "story_config_filename", "cfg/stories_abtest_1230"
                    ) ?: "cfg/stories_abtest_1230"
                )
            )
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

    override fun onOpen(db: SupportSQLiteDatabase) {
    }
}
