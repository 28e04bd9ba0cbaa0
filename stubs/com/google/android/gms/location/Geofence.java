// Stand-in for Play services location's Geofence (play-services-location needs the Play services program on the device):
// a triggering geofence as GeofencingEvent reads it.
package com.google.android.gms.location;

public interface Geofence {

    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;

    String getRequestId();
}
