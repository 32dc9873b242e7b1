package com.mivotor.hiddenobjects.data.repo

import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import app.data.migrations.GameDao
import app.model.Level
import app.model.LevelResults
import app.model.Story
import com.mivotor.hiddenobjects.data.HiddenObjectsConverter

/**
 * The game's Room database; Room.databaseBuilder finds its checked-in Database_Impl by name.
 */
@androidx.room.Database(entities = [Story::class, Level::class, LevelResults::class], version = 3)
@TypeConverters(HiddenObjectsConverter::class)
abstract class Database : RoomDatabase() {
    abstract fun getDao(): GameDao
}
