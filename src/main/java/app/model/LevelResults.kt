package app.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "level_results")
data class LevelResults(
        @PrimaryKey
        val levelId: Long,
        var stars: Int?,
        var userTime: Long?
)
