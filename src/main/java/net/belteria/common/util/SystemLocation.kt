package net.belteria.common.util

import net.belteria.common.geo.Coordinate

/**
 * A position fix of the system; accuracy is the radius in metres, negative when unknown.
 */
data class SystemLocation(val wgs84: Coordinate, val accuracy: Double)
