/*
 * Orders stories by ascending orderNumber. An element that is not a Story throws
 * ClassCastException.
 */
package app.ui.story.select

import app.model.Story

class StoryOrderComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int =
            compareValues(
                    (a as Story).orderNumber,
                    (b as Story).orderNumber)
}
