/*
 * Exposes a GameDao as a public field and adds no logic.
 */
package app.domain.usecase

import app.data.migrations.GameDao
import javax.inject.Inject

class GetStoriesFromDB @Inject constructor(val gameDao: GameDao)
