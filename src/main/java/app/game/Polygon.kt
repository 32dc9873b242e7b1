/*
 * Stores a polygon as an ordered vertex list. It tests whether a point lies inside using even-odd
 * ray casting and gives the polygon's bounding rectangle.
 */
package app.game

import android.graphics.Point

class Polygon(@JvmField val points: List<Point>) {
    // Ray casting point-in-polygon test
    fun containsPoint(pX: Float, pY: Float): Boolean {
        val point = Point(pX.toInt(), pY.toInt())
        var j = this.points.size - 1
        var inside = false
        for (i in this.points.indices) {
            // Integer math. Square (0,0),(10,0),(10,10),(0,10) with point (5,5): only edge
            // (10,0)–(10,10) crosses y=5 right of x=5 (at x=10), giving one toggle, so the point
            // is inside.
            if (this.points[i].y > point.y != this.points[j].y > point.y && point.x < (this.points[j].x - this.points[i].x) * (point.y - this.points[i].y) / (this.points[j].y - this.points[i].y) + this.points[i].x) inside = !inside
            j = i
        }
        return inside
    }

    override fun toString(): String {
        super.toString()
        val stringBuilder = StringBuilder("Poly: ")
        for (p in points) {
            stringBuilder.append("$p, ")
        }
        return stringBuilder.toString()
    }

    /**
     * With no points this returns Rect(MAX_VALUE, MAX_VALUE, 0, 0).
     */
    val bounds: android.graphics.Rect get() {
        var x1 = Integer.MAX_VALUE
        var x2 = 0
        var y1 = Integer.MAX_VALUE
        var y2 = 0

        for (p in points) {
            if (x2 < p.x) x2 = p.x
            if (x1 > p.x) x1 = p.x
            if (y2 < p.y) y2 = p.y
            if (y1 > p.y) y1 = p.y
        }
        return android.graphics.Rect(x1,y1,x2, y2)
    }

}
