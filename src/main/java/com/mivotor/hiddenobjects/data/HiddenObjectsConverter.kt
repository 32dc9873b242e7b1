/*
 * Reads hidden-object shapes from JSON, where the input is an array of polygons and each polygon
 * is a flat integer array of coordinates. RectJsonAdapter converts between that flat form and
 * Polygon point lists. parseHiddenObjects registers the adapter with a new Moshi instance on each
 * call.
 */
package com.mivotor.hiddenobjects.data

import android.graphics.Point
import com.squareup.moshi.FromJson
import com.squareup.moshi.Moshi
import com.squareup.moshi.ToJson
import com.squareup.moshi.Types
import app.model.HiddenObjects
import app.game.Polygon

class HiddenObjectsConverter {

    class RectJsonAdapter() {

        @FromJson
        fun fromJson(rectString: List<Int>): Polygon {

            val points = mutableListOf<Point>()

            // flat list of coordinates: x0, y0, x1, y1, ...
            rectString.forEachIndexed { index, fl ->
                if (index % 2 == 0) {
                    val point = Point(
                        fl,
                        rectString[index + 1]
                    )
                    points.add(point)
                }
            }

            return Polygon(points)
        }

        @ToJson
        fun toJson(rect: Polygon): List<Int> {
            val out = mutableListOf<Int>()

            // This is the inverse of fromJson: points (3,4) and (10,20) write back as [3, 4, 10,
            // 20].
            rect.points.forEach {
                out.add(it.x)
                out.add(it.y)
            }

            return out
        }
    }

    fun parseHiddenObjects(json: String): HiddenObjects {
        val moshi = Moshi.Builder()
            .add(RectJsonAdapter())
            .build()
        val type = Types.newParameterizedType(MutableList::class.java, Polygon::class.java)
        val adapter = moshi.adapter<MutableList<Polygon>>(type)
        val unboxedPolygons: MutableList<Polygon>? = adapter.fromJson(json)

        // A top-level JSON null makes fromJson return null, and !! then throws
        // NullPointerException.
        val polygons = unboxedPolygons!!

        return HiddenObjects(polygons)
    }
}
