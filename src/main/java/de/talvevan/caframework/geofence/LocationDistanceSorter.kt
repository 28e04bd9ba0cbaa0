package de.talvevan.caframework.geofence

import android.location.Location

import com.google.android.gms.maps.model.LatLng

import java.util.Collections

/**
 * Sorts the list of geofences based on their distance from a passed location away.
 */
internal class LocationDistanceSorter(private val geofenceManager: CAGeofenceManager): (Location?) -> Unit {
    /**
     * Sorts the geofences (mutable) in the passed CAGeofenceManager.
     *
     * @param location Location the geofences get sorted away from (closest geofences are first, further
     * ones are last in the list).
     */
    override fun invoke(location: Location?) {
        // A null location leaves the order unchanged. Collections.sort is stable, so geofences at
        // equal distance keep their current relative order.
        location?.let {
            Collections.sort(geofenceManager.mGeofences,
                geofenceManager.DistanceComparator(LatLng(location.latitude, location.longitude)))
        }
    }
}
