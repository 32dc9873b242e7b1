/*
 * Holds the polygons that mark a level's hidden objects; the list can be replaced by reassignment.
 */
package app.model

import app.game.Polygon

data class HiddenObjects(
        var objects: List<Polygon>
)
