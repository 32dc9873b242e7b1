/*
 * Room database of the game, with GameDao as its only declared DAO.
 */
package com.mivotor.hiddenobjects.data.repo

import androidx.room.RoomDatabase
import app.data.migrations.GameDao

/**
 * The game's Room database; Room.databaseBuilder finds its checked-in Database_Impl by name.
 */
abstract class Database : RoomDatabase() {
    abstract fun getDao(): GameDao
}
