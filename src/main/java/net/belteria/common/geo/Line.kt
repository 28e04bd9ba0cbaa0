package net.belteria.common.geo

import kotlin.math.hypot

/**
 * A polyline in the Mercator plane.
 */
data class Line(val coords: List<Coordinate2d>) {

    /** The distance from [coord] to the nearest segment (or the only point). */
    fun mrcvDistance(coord: Coordinate2d): Double {
        if (coords.size == 1) return coords[0].mrcvDistance(coord)
        return coords.zipWithNext { a, b -> segmentDistance(a, b, coord) }.minOrNull() ?: Double.MAX_VALUE
    }

    companion object {
        internal fun segmentDistance(a: Coordinate2d, b: Coordinate2d, p: Coordinate2d): Double {
            val dx = b.x - a.x
            val dy = b.y - a.y
            val lengthSquared = dx * dx + dy * dy
            val t = if (lengthSquared == 0.0) 0.0
            else (((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSquared).coerceIn(0.0, 1.0)
            return hypot(a.x + t * dx - p.x, a.y + t * dy - p.y)
        }
    }
}
