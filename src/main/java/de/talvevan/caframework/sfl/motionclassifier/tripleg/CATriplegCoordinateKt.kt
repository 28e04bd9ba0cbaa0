/*
 * Converts tripleg coordinates to storage records, map LatLng points and Android Location objects,
 * and back from Location. Only the Location conversions carry accuracy and speed.
 */
@file:JvmName("CATriplegCoordinateKt")

package de.talvevan.caframework.sfl.motionclassifier.tripleg

import android.location.Location

import com.google.android.gms.maps.model.LatLng

import de.talvevan.caframework.sfl.motionclassifier.storage.CATriplegCoordinateRecord

internal fun CATriplegCoordinate.toRecord(): CATriplegCoordinateRecord {
    // Only position, tripleg id and timestamp are copied; accuracy and speed are dropped.
    return CATriplegCoordinateRecord(
        latitude = this.latitude,
        longitude = this.longitude,
        triplegId = this.triplegId,
        timestamp = this.timestamp
    )
}

internal fun Location.toTriplegCoordinate(id: Long): CATriplegCoordinate {
    return CATriplegCoordinate(triplegId = id, longitude = this.longitude, latitude = this.latitude, timestamp = this.time, accuracy = this.accuracy, speed = this.speed)
}

internal fun CATriplegCoordinate.toLatLng(): LatLng = LatLng(this.latitude, this.longitude)

internal fun CATriplegCoordinate.toLocation(): Location {
    val location = Location("")

    location.setLatitude(this.latitude)
    location.setLongitude(this.longitude)

    location.time = this.timestamp

    // The -1 value is skipped so that an unknown accuracy or speed stays unset on the Location
    // instead of being stored as -1.
    if (this.accuracy != -1f) location.setAccuracy(this.accuracy)
    if (this.speed != -1f) location.setSpeed(this.speed)

    return location
}
