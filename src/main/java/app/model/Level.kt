/*
 * Describes one level of a story, linked by storyId, with its time limit, images and hidden-object
 * polygons, plus stars and user time, which are nullable and mutable.
 */
package app.model

data class Level(
        val id: Long,
        val storyId: Long,
        val name: String,
        val orderNumber: Int,
        val maxTimeMs: Long,
        var stars: Int?,
        var userTime: Long?,
        val cover: String,
        val hiddenImage: String,
        val answerImage: String,
        val hiddenObjects: HiddenObjects,
        val headerHiddenObjects: HiddenObjects
)
