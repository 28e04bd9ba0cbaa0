/*
 * Holds one timestamped latitude/longitude sample belonging to the tripleg with the given id.
 */
package de.talvevan.caframework.sfl.motionclassifier.tripleg

data class CATriplegCoordinate(
    val triplegId: Long,
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long,

    // optional, -1 means unknown
    internal val accuracy: Float = -1f,
    internal val speed: Float = -1f
)
