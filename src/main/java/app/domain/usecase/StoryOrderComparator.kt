/*
 * Orders Story objects by orderNumber, ascending. Equal numbers compare as 0, so a stable sort
 * keeps their existing order.
 */
package app.domain.usecase

import app.model.Story

class StoryOrderComparator<T> : Comparator<T> {

    /**
     * Throws ClassCastException unless both arguments are Story; sorts ascending by orderNumber.
     */
    override fun compare(o1: T, o2: T): Int = compareValues((o1 as Story).orderNumber, (o2 as Story).orderNumber)

}
