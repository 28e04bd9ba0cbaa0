/*
 * Holds a stored position with accuracy and turns it into a platform Location for map or distance
 * use.
 */
package de.talvevan.caframework.sfl.motionclassifier.storage

import android.location.Location
import android.location.LocationManager

data class CAClassificationEventLocation(val latitude: Double, val longitude: Double, val accuracy: Double) {
    /**
     * Build an Android Location object.
     */
    fun getLocation() : Location {
        // The provider name only labels the Location; accuracy is narrowed from Double to Float.
        val location = Location(LocationManager.GPS_PROVIDER)
        location.latitude  = latitude
        location.longitude = longitude
        location.accuracy  = accuracy.toFloat()
        return location
    }
}
