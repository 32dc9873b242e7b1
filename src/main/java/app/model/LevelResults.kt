/*
 * Carries a level's stars and time by levelId, both nullable and reassignable like the matching
 * fields on Level.
 */
package app.model

data class LevelResults(
        val levelId: Long,
        var stars: Int?,
        var userTime: Long?
)
