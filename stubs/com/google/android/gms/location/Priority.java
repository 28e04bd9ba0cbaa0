// Stand-in for Play services location's Priority (play-services-location needs the Play services program on the device).
package com.google.android.gms.location;

public final class Priority {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {
    }
}
