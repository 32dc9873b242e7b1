/*
 * Describes a story by id, name, display order and cover; levels refer to it through storyId.
 */
package app.model

data class Story(
        val id: Long,
        val name: String,
        val orderNumber: Int,
        val cover: String
)
