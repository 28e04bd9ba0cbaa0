package de.talvevan.caframework.sfl.motionclassifier.tripleg

import android.location.Location

import com.google.android.gms.maps.model.LatLng

/**
 * angleFilter is compared in degrees against a bearing difference from 0 to 180.
 */
class TriplegCoordinateFilter(private val angleFilter: Float) {

    /**
     * Starts at 0, so the second point passes only if its bearing differs from north by more than
     * angleFilter.
     */
    private var lastAngle: Double = 0.0
    private var filterLatLng: LatLng? = null

    /**
     * Determines if a given [latLng] validates the filter or not.
     *
     * @return True, if the triplegCoordinate listed be added as location in the tripleg, false otherwise
     */
    fun validate(latLng: LatLng): Boolean {
        val filterLatLng = this.filterLatLng
        if (filterLatLng != null) {
            // Get bearing and delta angle to last angle
            val bearing = getBearing(filterLatLng, latLng)
            val angleDistance = getAngleDistance(lastAngle, bearing)
            // Rejected points don't move filterLatLng, so the next bearing is measured from the
            // last accepted point.
            return if (angleDistance > angleFilter) {
                lastAngle = bearing
                this.filterLatLng = latLng
                true
            } else {
                false
            }
        } else {
            // The first point is always accepted.
            this.filterLatLng = latLng
            return true
        }
    }

    /**
     * Get geographical bearing between two coordinates.
     */
    private fun getBearing(location1: LatLng, location2: LatLng): Double {
        val l1 = Location("")
        l1.latitude = location1.latitude
        l1.longitude = location1.longitude
        val l2 = Location("")
        l2.latitude = location2.latitude
        l2.longitude = location2.longitude
        return l1.bearingTo(l2).toDouble()
    }

    /**
     * Get the angle difference between two bearings.
     */
    private fun getAngleDistance(alpha: Double, beta: Double): Double {
        // bearingTo gives -180..180. For example, -170 and 170 give 340, which folds to 20.
        val abs = Math.abs(beta - alpha)
        val cond = abs % 360
        return if (cond > 180) 360 - cond else cond
    }
}
