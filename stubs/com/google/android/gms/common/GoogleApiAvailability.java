// Stand-in for Play services' GoogleApiAvailability (play-services-base): the real one asks the device for the Play
// services program, which the Android host here lacks. The location stand-ins in com.google.android.gms.location work
// without it, so availability answers success. ConnectionResult is the real class of play-services-basement.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
