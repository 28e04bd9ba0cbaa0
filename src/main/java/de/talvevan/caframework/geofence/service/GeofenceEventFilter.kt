package de.talvevan.caframework.geofence.service

import com.google.android.gms.location.Geofence
import de.talvevan.caframework.geofence.model.CAGeofence

class GeofenceEventFilter {
    private var mEnteredGeofences: MutableSet<CAGeofence> = mutableSetOf()
    private var mExitedGeofences: MutableSet<CAGeofence> = mutableSetOf()

    /**
     * Filters the received geofence events to remove duplicates
     * @param geofenceTransition Whether the user has entered or exited a geofence
     * (a value of Geofence.GEOFENCE_TRANSITION_DWELL does not make sense here)
     * @param geofences A list of all the geofences triggered
     * @return true if there are any events not yet received through this filter
     */

    fun geofencesPass(
            geofenceTransition: Int,
            geofences: Collection<CAGeofence>
            ): Boolean {
        // An enter passes only if at least one geofence is not yet recorded as entered; all are
        // then recorded. An empty collection never passes, since containsAll of nothing is true.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER && !mEnteredGeofences.containsAll(geofences)) {
            mEnteredGeofences.addAll(geofences)
            return true
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT && !mExitedGeofences.containsAll(geofences)) {
            mExitedGeofences.addAll(geofences)

            geofences
                    .forEach { geofence ->
                        if (mEnteredGeofences.contains(geofence) && mExitedGeofences.contains(geofence)) {
                            mEnteredGeofences.remove(geofence)
                            mExitedGeofences.remove(geofence)
                        }
                    }

            return geofences
                    .filterNot {  mEnteredGeofences.contains(it) }
                    .filter { mExitedGeofences.contains(it) }
                    .isEmpty()
        }

        // Dwell transitions and fully repeated enter or exit events end here.
        return false
    }
}
