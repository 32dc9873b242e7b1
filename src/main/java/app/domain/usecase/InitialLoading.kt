package app.domain.usecase

import app.data.migrations.GameDao
import javax.inject.Inject

/**
 * Holds the GameDao that LoadAllStoriesCallable reads all stories from.
 */
class InitialLoading @Inject constructor(val gameDao: GameDao)
