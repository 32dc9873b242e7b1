package app.domain.usecase

import app.data.migrations.GameDao

class LevelListSource(val gameDao: GameDao)
