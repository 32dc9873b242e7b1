/*
 * Holds the GameDao that FirstUncompletedLevelMapper uses to load each story's levels.
 */
package app.domain.usecase

import app.data.migrations.GameDao
import javax.inject.Inject

class GetFirstUncompletedStoryOrderNumber @Inject constructor(val gameDao: GameDao)
