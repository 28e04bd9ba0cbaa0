package de.talvevan.caframework.geofence.model

/**
 * A circular geofence: an id, its centre and its radius in metres. Equality is by value, so the
 * same fence registered twice counts once in sets and filters.
 */
data class CAGeofence(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val radius: Float
)
