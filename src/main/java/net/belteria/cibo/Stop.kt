/*
 * A serializable stop with an optional position, exposed as a Coordinate.
 */
package net.belteria.cibo

import kotlinx.serialization.Serializable
import net.belteria.common.geo.Coordinate

/**
 * A stop by its name and global id; its position is known when both lat and lon are set.
 */
@Serializable
data class Stop(
    val name: String,
    val globalId: String,
    val lat: Double? = null,
    val lon: Double? = null,
) {
    /**
     * Built fresh on each read; lat without lon, or lon without lat, gives null.
     */
    val wgs84: Coordinate?
        get() = if (lat != null && lon != null) Coordinate(lat, lon) else null
}
