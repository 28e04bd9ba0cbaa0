// Stand-in for Play services location's LocationResult (play-services-location needs the Play services program on the
// device): the fixes handed to a LocationCallback, oldest first.
package com.google.android.gms.location;

import android.location.Location;

import java.util.List;

public final class LocationResult {

    private final List<Location> locations;

    LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public List<Location> getLocations() {
        return locations;
    }
}
