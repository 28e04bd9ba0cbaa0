package net.belteria.tracking.linkInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.geo.Polygon

/**
 * The link geometries of a tile: closed areas and open lines.
 */
class Info(val closed: List<Polygon>, val open: List<Polygon>) {

    /** Whether [coord] lies in one of the areas. */
    fun contains(coord: Coordinate2d) = closed.any { it.contains(coord) }
}
