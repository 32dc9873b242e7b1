package app.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "levels")
data class Level(
        @PrimaryKey
        val id: Long,
        val storyId: Long,
        val name: String,
        val orderNumber: Int,
        val maxTimeMs: Long,
        var stars: Int?,
        var userTime: Long?,
        val cover: String,
        val hiddenImage: String,
        val answerImage: String,
        val hiddenObjects: HiddenObjects,
        val headerHiddenObjects: HiddenObjects
)
