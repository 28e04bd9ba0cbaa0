/*
 * Static accessors for one private SharedPreferences file that holds crowd-sensing settings:
 * sensing mode, upload mode and buffer interval, each with a fallback when unset. Setters write
 * asynchronously with apply. The clear methods remove their key with commit, which writes
 * synchronously, so a clear has finished by the time it returns. Each call fetches the preferences
 * from the given context, and nothing is cached here.
 */
package de.talvevan.caframework.sfl.crowd;

import android.content.Context;
import android.content.SharedPreferences;

public class CrowdPreferences {

    /**
     * Every key lives in this one file, so renaming it leaves earlier stored values unreachable.
     */
    private static final String PREFERENCES = "CROWD_SENSING_PREFERENCES";

    private static final String SENSING_MODE = "SENSING_MODE";
    private static final String SENSING_ENABLED = "SENSING_ENABLED";
    private static final String UPLOAD_MODE = "UPLOAD_MODE";
    private static final String BUFFER_INTERVAL = "BUFFER_INTERVAL";

    public static void clearBufferInterval(Context context) {
        getSharedPreferencesEditor(context).remove(BUFFER_INTERVAL).commit();
    }

    public static void clearSensingMode(Context context) {
        getSharedPreferencesEditor(context).remove(SENSING_MODE).commit();
    }

    public static void clearUploadMode(Context context) {
        getSharedPreferencesEditor(context).remove(UPLOAD_MODE).commit();
    }

    public static long getBufferInterval(Context context) {
        // Returns -1 when no interval is stored or after clearBufferInterval, so a negative value
        // means unset rather than a duration.
        return getSharedPreferences(context).getLong(BUFFER_INTERVAL, -1);
    }

    public static String getSensingMode(Context context) {
        // Falls back to "event" when nothing is stored, including after clearSensingMode.
        return getSharedPreferences(context)
                .getString(SENSING_MODE, "event");
    }

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static SharedPreferences.Editor getSharedPreferencesEditor(Context context) {
        return getSharedPreferences(context).edit();
    }

    public static String getUploadMode(Context context) {
        // The fallback is the toString text of the STREAM constant, so stored values are compared
        // in that same string form.
        return getSharedPreferences(context).getString(UPLOAD_MODE, CACrowdSensingManager.UploadMode.STREAM.toString());
    }

    public static void setBufferInterval(Context context, long bufferInterval) {
        getSharedPreferencesEditor(context).putLong(BUFFER_INTERVAL, bufferInterval).apply();
    }

    public static void setSensingMode(Context context, String sensingMode) {
        getSharedPreferencesEditor(context).putString(SENSING_MODE, sensingMode).apply();
    }

    public static void setUploadMode(Context context, String uploadMode) {
        getSharedPreferencesEditor(context).putString(UPLOAD_MODE, uploadMode).apply();
    }


}
