/*
 * Holds one stop as the stop parser reads it; coord and distance both come from the private
 * geometry, so callers never see the raw coordinate list.
 */
package net.belteria.tracking.stopInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.tracking.Event

/**
 * A stop from the stop data file; parentId and parentName name its stop area.
 */
class Info internal constructor(
    val id: String,
    val parentId: String,
    val name: String,
    val parentName: String,
    val level: Short,
    val omc: Int,
    val nets: List<Event.StopInfo.Net>,
    val isTransferStation: Boolean,
    private val geometry: Geometry,
) {
    val coord: Coordinate2d get() = geometry.center()

    fun distance(coord: Coordinate2d) = geometry.distance(coord)
}
