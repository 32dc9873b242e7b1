/*
 * Checks the Room database that ApplicationModule builds. One test covers the first open: story
 * order from the chosen config, level images written to disk, and every hidden-object point lying
 * inside its image. The other writes a version 1 file and checks that it migrates. Queries run on
 * Schedulers.io with blocking waits, because the test itself runs on the main thread, and
 * storyOrder maps story id to order number through LoadAllStoriesCallable. The dao is lazy, so the
 * migration test can write its old file before the database first opens.
 */
package com.mivotor.hiddenobjects.data.repo

import android.database.sqlite.SQLiteDatabase
import android.graphics.BitmapFactory
import app.domain.usecase.LoadAllStoriesCallable
import app.domain.usecase.GetCompletedLevelsCountByStory
import app.domain.usecase.InitialLoading
import app.model.Story
import com.mivotor.hiddenobjects.BaseApplication
import com.mivotor.hiddenobjects.FirstStart
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val app = RuntimeEnvironment.getApplication() as BaseApplication

    // The database as ApplicationModule builds it (callback and migrations), opened on first use.
    private val dao by lazy { app.appComponent.gameDao.get() }

    @After
    fun awaitFirstStart() = FirstStart.await()

    // Room refuses queries on the main thread, which runs the test.
    private fun <T> io(query: () -> T): T = Single.fromCallable(query).subscribeOn(Schedulers.io()).blockingGet()

    private fun storyOrder(): Map<Long, Int> =
        Single.fromCallable(LoadAllStoriesCallable<List<Story>>(InitialLoading(dao)))
            .subscribeOn(Schedulers.io()).blockingGet().associate { it.id to it.orderNumber }

    @Test
    fun firstOpenSeedsChosenStoriesLevelsAndImages() {
        // the config BaseApplication.randomizeABTests chose on this first start (on a background
        // thread, which the loading screen follows)
        val prefs = app.userRepository.prefs
        // Up to 201 checks 10 ms apart, about 2 s; if the key never appears, chosen is null.
        for (i in 0..200) if (!prefs.contains("story_config_filename")) Thread.sleep(10)
        val chosen = prefs.getString("story_config_filename", null)
        // Each config gives stories 1 to 3 a different order, and story 4 comes first in both; an
        // unknown or missing value maps to null, which no order map equals, so the test fails.
        val expected = when (chosen) {
            "cfg/stories_abtest_2130" -> mapOf(1L to 2, 2L to 1, 3L to 3, 4L to 0)
            "cfg/stories_abtest_1230" -> mapOf(1L to 1, 2L to 2, 3L to 3, 4L to 0)
            else -> null
        }
        assertEquals(expected, storyOrder())
        for (story in 1L..4L) {
            // Nothing is completed on a fresh database: 0 of 3 for each story.
            assertEquals("0/3", GetCompletedLevelsCountByStory(dao).getCompletedLevelsCount(story)
                .subscribeOn(Schedulers.io()).blockingGet())
            for (level in io { dao.loadLevelsByStory(story) }) {
                // decodeFile returns null for a missing or unreadable file, so a bad hidden image
                // fails at image.width.
                val image = BitmapFactory.decodeFile(File(app.filesDir, level.hiddenImage).path)
                assertTrue(File(app.filesDir, level.answerImage).exists())
                // Each hidden object needs a header entry, one for one.
                assertEquals(level.hiddenObjects.objects.size, level.headerHiddenObjects.objects.size)
                (level.hiddenObjects.objects + level.headerHiddenObjects.objects).flatMap { it.points }.forEach {
                    // The bounds include width and height themselves, and the point is printed if
                    // one falls outside.
                    assertTrue("$it", it.x in 0..image.width && it.y in 0..image.height)
                }
            }
        }
    }

    @Test
    fun version1DatabaseMigratesTo3() {
        // Created at the path Room uses for db_name, before the lazy dao opens it.
        val file = app.getDatabasePath("db_name").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            // The version 1 schema for both tables, plus story 9 with level 99, to show that old
            // rows do not survive.
            execSQL("CREATE TABLE stories (id INTEGER NOT NULL, name TEXT NOT NULL, orderNumber INTEGER NOT NULL, cover TEXT NOT NULL, PRIMARY KEY(id))")
            execSQL("CREATE TABLE levels (id INTEGER NOT NULL, storyId INTEGER NOT NULL, name TEXT NOT NULL, orderNumber INTEGER NOT NULL, maxTimeMs INTEGER NOT NULL, stars INTEGER, userTime INTEGER, cover TEXT NOT NULL, hiddenImage TEXT NOT NULL, answerImage TEXT NOT NULL, hiddenObjects TEXT NOT NULL, headerHiddenObjects TEXT NOT NULL, PRIMARY KEY(id))")
            execSQL("INSERT INTO stories VALUES (?, ?, ?, ?)", arrayOf(9, "old", 9, "old.png"))
            execSQL("INSERT INTO levels VALUES (?, ?, ?, ?, ?, NULL, NULL, ?, ?, ?, ?, ?)", arrayOf(99, 9, "old", 1, 1, "o", "o", "o", "[]", "[]"))
            // Sets the user version, which Room reads as schema version 1.
            version = 1
            close()
        }

        // After migration the stories take order 0 to 3 in id order, unlike either config order in
        // the first test.
        assertEquals(mapOf(1L to 0, 2L to 1, 3L to 2, 4L to 3), storyOrder())
        assertTrue(io { dao.loadLevelsByStory(9).isEmpty() })
        assertEquals(3, io { dao.loadLevelsByStory(4) }.size)
        // Migration also writes the level images into filesDir, l12_a.png among them.
        assertTrue(File(app.filesDir, "l12_a.png").exists())
    }
}
