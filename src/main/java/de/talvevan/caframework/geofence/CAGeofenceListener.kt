package de.talvevan.caframework.geofence

import android.location.Location

import de.talvevan.caframework.geofence.model.CAGeofence

/**
 *  Interface for providing callback methods to the GeofenceManager.
 */
interface CAGeofenceListener {
  /**
   * Geofence event (enter, dwell, exit)
   * @param geofenceList List of geofences causing the event
   * @param transitionType Transition type
   * @param location the most recent cached location fix
   */
  fun onEvent(geofenceList: List<CAGeofence>, transitionType: Int, location: Location? = null)
  /**
   * Location availability changed (e.g. GPS not available anymore)
   * @param available whether a location is available
   */
  fun onLocationAvailabilityChanged(available: Boolean)
  /**
   * New location fix available
   * @param geofenceManager
   * @param location the location fix
   */
  fun onLocationChanged(geofenceManager: CAGeofenceManager, location: Location) {
    // optional override
  }
}
