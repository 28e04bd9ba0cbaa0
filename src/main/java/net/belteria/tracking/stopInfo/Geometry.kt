/*
 * Picks a geometry kind from a coordinate list and gives every kind a distance to a coordinate and
 * a representative center, so callers can treat points, lines and areas alike.
 */
package net.belteria.tracking.stopInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.geo.Polygon

internal sealed class Geometry {

    companion object {
        /**
         * Examples: [] gives None, [a] gives Point, [a,b,a] gives Area because first equals last,
         * [a,b] gives Line; [a,a] also counts as Area.
         */
        fun fromCoords(coords: List<Coordinate2d>) = when {
            coords.isEmpty() -> None

            coords.size == 1 -> Point(coords)

            // is closed polygon?
            coords.first() == coords.last() -> Area(coords)

            else -> Line(coords)
        }
    }

    abstract fun distance(coord: Coordinate2d): Double

    abstract fun center(): Coordinate2d

    object None : Geometry() {
        /**
         * MAX_VALUE makes None lose any nearest-distance comparison.
         */
        override fun distance(coord: Coordinate2d) = Double.MAX_VALUE
        override fun center() = Coordinate2d.zero
    }

    data class Point(val coord: Coordinate2d) : Geometry() {
        constructor(coords: List<Coordinate2d>) : this(coords[0])

        override fun distance(coord: Coordinate2d) = this.coord.mrcvDistance(coord)
        override fun center() = coord
    }

    data class Line(val line: net.belteria.common.geo.Line) : Geometry() {
        constructor(coords: List<Coordinate2d>) : this(net.belteria.common.geo.Line(coords))

        override fun distance(coord: Coordinate2d) = line.mrcvDistance(coord)
        /**
         * Returns the middle vertex by index, not the midpoint along the length: 5 coords give
         * index 2, 4 coords also give index 2.
         */
        override fun center() = line.coords[line.coords.size / 2]
    }

    data class Area(private val polygon: Polygon) : Geometry() {
        constructor(coords: List<Coordinate2d>) : this(Polygon(coords))

        override fun distance(coord: Coordinate2d) = polygon.mrcvDistance(coord)
        override fun center() = polygon.boundingBox.center
    }
}
