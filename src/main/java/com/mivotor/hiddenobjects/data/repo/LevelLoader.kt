/*
 * Bulk-loads levels into SQLite: Moshi turns the whole stream into a list, and each level becomes
 * one parameterised INSERT with two derived columns.
 */
package com.mivotor.hiddenobjects.data.repo

import androidx.sqlite.db.SupportSQLiteDatabase
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.InputStream
import java.util.concurrent.TimeUnit

/**
 * Inserts the levels of a JSON array (cfg/levels) into the levels table. A level's cover is its
 * hidden image, and it gets the 3 minutes that the gameplay timer runs.
 */
class LevelLoader {

    @JsonClass(generateAdapter = true)
    class Level(
        val id: Long,
        val storyId: Long,
        val name: String,
        val orderNumber: Int,
        val hiddenImage: String,
        val answerImage: String,
        val hiddenObjects: String,
        val headerHiddenObjects: String
    )

    fun load(db: SupportSQLiteDatabase, stream: InputStream) {
        val type = Types.newParameterizedType(List::class.java, Level::class.java)
        /**
         * The whole stream is read into memory and closed by use.
         */
        val json = stream.bufferedReader().use { it.readText() }
        /**
         * A JSON document of null makes fromJson return null and !! throw; an empty array inserts
         * nothing.
         */
        Moshi.Builder().build().adapter<List<Level>>(type).fromJson(json)!!.forEach {
            // maxTimeMs is 3 minutes, 180000 ms, for every level, and cover repeats hiddenImage.
            db.execSQL(
                "INSERT INTO levels (id, storyId, name, orderNumber, maxTimeMs, cover, hiddenImage, " +
                    "answerImage, hiddenObjects, headerHiddenObjects) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                arrayOf(it.id, it.storyId, it.name, it.orderNumber, TimeUnit.MINUTES.toMillis(3), it.hiddenImage,
                    it.hiddenImage, it.answerImage, it.hiddenObjects, it.headerHiddenObjects)
            )
        }
    }
}
