/*
 * Carries a coordinate as x/y for the polygon math; the LatLng constructor and latLng convert
 * between the two forms.
 */
package de.talvevan.caframework.gpl.sensormanager

import com.google.android.gms.maps.model.LatLng

/**
 * A plane point for the zone geometry: x is the latitude, y the longitude.
 */
data class Point(val x: Double, val y: Double) {

    constructor(latLng: LatLng) : this(latLng.latitude, latLng.longitude)

    val latLng: LatLng
        get() = LatLng(x, y)
}
