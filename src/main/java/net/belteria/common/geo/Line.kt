/*
 * A Mercator polyline that measures ground distance to a point from the nearest of its segments.
 */
package net.belteria.common.geo

/**
 * A polyline in the Mercator plane.
 */
data class Line(val coords: List<Coordinate2d>) {

    /** The distance in metres from [coord] to the nearest segment (or the only point). */
    fun mrcvDistance(coord: Coordinate2d): Double {
        // A single point has no segment, so its own distance is used; an empty line gives
        // Double.MAX_VALUE.
        if (coords.size == 1) return coords[0].mrcvDistance(coord)
        return coords.zipWithNext { a, b -> segmentDistance(a, b, coord) }.minOrNull() ?: Double.MAX_VALUE
    }

    companion object {
        internal fun segmentDistance(a: Coordinate2d, b: Coordinate2d, p: Coordinate2d): Double {
            val dx = b.x - a.x
            val dy = b.y - a.y
            val lengthSquared = dx * dx + dy * dy
            // Projects p onto the segment and clamps: for a=(0,0), b=(10,0), p=(15,5), t is 1.5
            // and clamps to 1, so b is nearest. A zero-length segment uses a.
            val t = if (lengthSquared == 0.0) 0.0
            else (((p.x - a.x) * dx + (p.y - a.y) * dy) / lengthSquared).coerceIn(0.0, 1.0)
            return Coordinate2d(a.x + t * dx, a.y + t * dy).mrcvDistance(p)
        }
    }
}
