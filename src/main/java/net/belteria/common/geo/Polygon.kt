/*
 * A Mercator polygon with a bounding box, an even-odd containment test and a ground distance that
 * is zero inside.
 */
package net.belteria.common.geo

/**
 * A polygon in the Mercator plane; the last coordinate joins the first.
 */
data class Polygon(val coords: List<Coordinate2d>) {

    /**
     * Computed once at construction; an empty polygon gets a box of zeros.
     */
    val boundingBox = BoundingBox(
        Coordinate2d(coords.minOfOrNull { it.x } ?: 0.0, coords.minOfOrNull { it.y } ?: 0.0),
        Coordinate2d(coords.maxOfOrNull { it.x } ?: 0.0, coords.maxOfOrNull { it.y } ?: 0.0)
    )

    /** Even-odd test of whether [coord] lies inside. */
    fun contains(coord: Coordinate2d): Boolean {
        var inside = false
        coords.indices.forEach { i ->
            val a = coords[i]
            // The modulo closes the ring with the edge from the last point back to the first.
            val b = coords[(i + 1) % coords.size]
            // Counts the edges that cross the ray running right from coord. The first test only
            // passes when b.y differs from a.y, so the divisor is never zero.
            if ((a.y > coord.y) != (b.y > coord.y) &&
                coord.x < a.x + (coord.y - a.y) * (b.x - a.x) / (b.y - a.y)
            ) inside = !inside
        }
        return inside
    }

    /** 0 inside, else the distance in metres to the nearest edge. */
    fun mrcvDistance(coord: Coordinate2d): Double {
        if (contains(coord)) return 0.0
        // An empty polygon contains nothing and gives Double.MAX_VALUE.
        return coords.indices.minOfOrNull { i ->
            Line.segmentDistance(coords[i], coords[(i + 1) % coords.size], coord)
        } ?: Double.MAX_VALUE
    }

    data class BoundingBox(val min: Coordinate2d, val max: Coordinate2d) {
        val center get() = Coordinate2d((min.x + max.x) / 2.0, (min.y + max.y) / 2.0)
    }
}
