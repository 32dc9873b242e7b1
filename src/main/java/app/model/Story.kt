package app.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "stories")
data class Story(
        @PrimaryKey
        val id: Long,
        val name: String,
        val orderNumber: Int,
        val cover: String
)
