/*
 * Holds a GameDao injected through the constructor and exposes it as a public property; the class
 * has no logic of its own.
 */
package app.domain.usecase

import app.data.migrations.GameDao
import javax.inject.Inject

class GetLevelsByStoryFromDB @Inject constructor(val gameDao: GameDao)
