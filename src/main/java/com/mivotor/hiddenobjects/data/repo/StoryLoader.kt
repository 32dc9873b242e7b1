/*
 * Bulk-loads stories into SQLite the same way: Moshi turns the whole stream into a list and each
 * story becomes one parameterised INSERT.
 */
package com.mivotor.hiddenobjects.data.repo

import androidx.sqlite.db.SupportSQLiteDatabase
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.InputStream

/**
 * Inserts the stories of a JSON array (cfg/stories*) into the stories table.
 */
class StoryLoader {

    @JsonClass(generateAdapter = true)
    class Story(val id: Long, val name: String, val orderNumber: Int, val cover: String)

    fun load(db: SupportSQLiteDatabase, stream: InputStream) {
        /**
         * The type token lets Moshi build an adapter for List<Story>.
         */
        val type = Types.newParameterizedType(List::class.java, Story::class.java)
        val json = stream.bufferedReader().use { it.readText() }
        /**
         * A null document makes !! throw before any row is written; an empty array writes nothing.
         */
        Moshi.Builder().build().adapter<List<Story>>(type).fromJson(json)!!.forEach {
            db.execSQL(
                "INSERT INTO stories (id, name, orderNumber, cover) VALUES (?, ?, ?, ?)",
                arrayOf(it.id, it.name, it.orderNumber, it.cover)
            )
        }
    }
}
