// Stand-in for Play services location's GeofencingEvent (play-services-location needs the Play services program on the
// device). The project registers no system geofences; whoever delivers a geofence event (a test, the start) puts it into
// the intent as extras, which fromIntent reads:
//   "com.google.android.gms.location.TRANSITION"   int, Geofence.GEOFENCE_TRANSITION_ENTER or _EXIT
//   "com.google.android.gms.location.REQUEST_IDS"  String[], the triggering geofences' request ids
//   "com.google.android.gms.location.LOCATION"     Location (Parcelable), the triggering location
//   "com.google.android.gms.location.ERROR_CODE"   int, an error code (1000 not available, 1001 too many geofences,
//                                                  1002 too many pending intents) instead of a transition
// An intent with neither a transition nor an error code holds no event: fromIntent answers null.
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {

    private static final String PREFIX = "com.google.android.gms.location.";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;
    private final Location triggeringLocation;

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(PREFIX + "ERROR_CODE", -1);
        transition = intent.getIntExtra(PREFIX + "TRANSITION", -1);
        String[] requestIds = intent.getStringArrayExtra(PREFIX + "REQUEST_IDS");
        if (requestIds == null) {
            triggeringGeofences = null;
        } else {
            triggeringGeofences = new ArrayList<>();
            for (String requestId : requestIds) {
                triggeringGeofences.add(() -> requestId);
            }
        }
        triggeringLocation = intent.getParcelableExtra(PREFIX + "LOCATION", Location.class);
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (!intent.hasExtra(PREFIX + "TRANSITION") && !intent.hasExtra(PREFIX + "ERROR_CODE")) {
            return null;
        }
        return new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }

    public Location getTriggeringLocation() {
        return triggeringLocation;
    }
}
