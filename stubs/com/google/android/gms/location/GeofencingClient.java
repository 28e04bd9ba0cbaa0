// Stand-in for Play services' GeofencingClient (play-services-location needs the Play services program on the device):
// the project only obtains a client and registers no system geofences, so it has no members.
package com.google.android.gms.location;

public class GeofencingClient {

    GeofencingClient() {
    }
}
