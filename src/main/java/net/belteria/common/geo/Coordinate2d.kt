/*
 * A point in the Mercator plane. mrcvDistance divides the plane distance by the cosh of the mean y
 * over the radius; at 60° latitude that is 2, so 2000 plane metres become 1000 ground metres.
 */
package net.belteria.common.geo

import kotlinx.serialization.Serializable
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cosh
import kotlin.math.exp
import kotlin.math.hypot

/**
 * A position in the spherical Mercator plane (MRCV), in metres.
 */
@Serializable
data class Coordinate2d(val x: Double, val y: Double) {

    /**
     * The distance to [other] in metres on the ground: the straight distance in the plane, shrunk by the
     * Mercator scale at their mean latitude.
     */
    fun mrcvDistance(other: Coordinate2d) =
        hypot(x - other.x, y - other.y) / cosh((y + other.y) / 2.0 / Coordinate.EARTH_RADIUS)

    /**
     * Inverse of toMRCV: zero maps back to lat 0, lon 0.
     */
    fun toWGS84() = Coordinate(
        (2.0 * atan(exp(y / Coordinate.EARTH_RADIUS)) - PI / 2.0) * 180.0 / PI,
        x / Coordinate.EARTH_RADIUS * 180.0 / PI
    )

    companion object {
        val zero = Coordinate2d(0.0, 0.0)
    }
}
