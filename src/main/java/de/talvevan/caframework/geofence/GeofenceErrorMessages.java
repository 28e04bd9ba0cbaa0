package de.talvevan.caframework.geofence;

import android.content.Context;
import android.content.res.Resources;

import de.bellevia.talvevan.caframework.R;

public class GeofenceErrorMessages {

    private GeofenceErrorMessages() {
        // Utility class.
    }

    /**
     * Gets the error string for a geofence transition error code.
     *
     * @param context   The application Context.
     * @param errorCode The error description ID.
     *
     * @return The error string for the given error code.
     */
    public static String getErrorString( final Context context, final int errorCode ) {

        // Only the resources are used, so any Context works. The application context avoids
        // holding an Activity.
        final Resources mResources = context.getResources();
        final int resourceId;
        switch ( errorCode ) {

            case 1000:
                resourceId = R.string.geofence_not_available;
                break;
            case 1001:
                resourceId = R.string.geofence_too_many_geofences;
                break;
            case 1002:
                resourceId = R.string.geofence_too_many_pending_intents;
                break;
            // Any code not listed above, including 0 or negative values, gets the generic message.
            // The method therefore always returns a string and never fails on an unmapped code.
            default:
                resourceId = R.string.unknown_geofence_error;
        }
        return mResources.getString( resourceId );
    }

}
