/*
 * Orders items by Level.orderNumber, ascending; any item that is not a Level throws
 * ClassCastException.
 */
package app.ui.select.level

import app.model.Level

class LevelOrderComparator<T> : Comparator<T> {
	override fun compare(firstItem: T, secondItem: T): Int {
		return (firstItem as Level).orderNumber.compareTo((secondItem as Level).orderNumber)

	}


}
