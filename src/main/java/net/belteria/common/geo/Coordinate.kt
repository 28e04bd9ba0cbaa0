/*
 * A serializable WGS84 position that projects itself into the Mercator plane: at lat 0, lon 180,
 * toMRCV gives x ≈ 20037508 m and y = 0.
 */
package net.belteria.common.geo

import kotlinx.serialization.Serializable
import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.tan

/**
 * A WGS84 position in degrees.
 */
@Serializable
data class Coordinate(val lat: Double, val lon: Double) {

    /**
     * The spherical (web) Mercator projection of this position, in metres.
     */
    fun toMRCV() = Coordinate2d(
        EARTH_RADIUS * lon * PI / 180.0,
        EARTH_RADIUS * ln(tan(PI / 4.0 + lat * PI / 360.0))
    )

    companion object {
        const val EARTH_RADIUS = 6378137.0
    }
}
