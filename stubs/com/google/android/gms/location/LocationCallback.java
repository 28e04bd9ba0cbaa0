// Stand-in for Play services location's LocationCallback (play-services-location needs the Play services program on the
// device): FusedLocationProviderClient calls it with each fix.
package com.google.android.gms.location;

public abstract class LocationCallback {

    public void onLocationResult(LocationResult result) {
    }
}
