/*
 * Builder decodes an outline into vertices and isInside tests points against them. j trails i by
 * one vertex, so every edge is visited, including the closing edge from the last vertex to the
 * first.
 */
package de.talvevan.caframework.gpl.sensormanager

/**
 * A polygon over the vertices of an encoded outline, for point-in-polygon tests.
 */
class Polygon private constructor(private val vertices: List<Point>) {

    /**
     * Even-odd rule: a ray from the point crosses the edges an odd number of times when the point
     * is inside. A polygon with fewer than three vertices contains nothing.
     */
    fun isInside(point: Point): Boolean {
        if (vertices.size < 3) return false
        var inside = false
        var j = vertices.size - 1
        for (i in vertices.indices) {
            val a = vertices[i]
            val b = vertices[j]
            // An edge counts only when it straddles the point's y, which also skips horizontal
            // edges and so avoids a division by zero. The crossing must lie at a larger x. For the
            // square (0,0),(0,2),(2,2),(2,0) and the point (1,1), only the edge at x=2 counts, so
            // the point is inside.
            if ((a.y > point.y) != (b.y > point.y) &&
                point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x
            ) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    class Builder(private val outline: String?) {
        /**
         * Decodes the outline anew on each build; a null or empty outline gives a polygon that
         * contains nothing.
         */
        fun build(): Polygon = Polygon(CAPolylineDecoder.decodePolyline(outline))
    }
}
