package de.talvevan.caframework.gpl.authenticationmanager;

import android.content.Context;
import android.content.SharedPreferences;

import de.talvevan.caframework.LibraryInterface;
import de.talvevan.caframework.utils.ObjectSerializerUtils;

import java.io.Serializable;

/**
 * Wrapper class of a {@link SharedPreferences} for easy manipulation.<br>These are stored in a particular SP with the
 * name of the module.
 */
@SuppressWarnings( "WeakerAccess" ) final class AuthPreferences {

    /** Preferences instance to store external data. */
    private final SharedPreferences preferences;

    /**
     * Loads a stored object from a {@link String}.
     *
     * @param key The unique key to store this preference.
     * @param cls The object class loaded from the preferences.
     *
     * @return The stored object.
     */
    @SuppressWarnings( "SameParameterValue" )
    final Serializable loadSerializable( final String key, final Class cls ) {

        // A missing key yields a null string, which is handed to stringToObject as is.
        final String rawString = preferences.getString( key, null );
        return ObjectSerializerUtils.stringToObject( rawString, cls );
    }

    /**
     * Saves an object onto preferences. <br><b>Note:</b> The object must implement the {@link Serializable} interface
     * to be stored properly.
     *
     * @param identifier The unique Id of the stored object.
     * @param object     The object to be stored.
     *
     * @return TRUE if saved successfully, FALSE otherwise.
     */
    final boolean storeSerializable( final String identifier, final Serializable object ) {

        final SharedPreferences.Editor editor = preferences.edit();
        // Storing null removes the key, so a later load finds no string for it.
        if ( object == null ) {
            editor.remove( identifier );
        }
        else {
            editor.putString( identifier, ObjectSerializerUtils.objectToString( object ) );
        }
        // commit() writes synchronously and returns whether the write succeeded, which this method
        // passes on. apply() would give no result.
        return editor.commit();
    }

    /**
     * Constructor.<br>It loads the private preferences named after the given module.
     *
     * @param libraryInterface The associated module.
     * @param context          The application context.
     */
    AuthPreferences( final LibraryInterface libraryInterface, final Context context ) {

        // There is one preferences file per module. A module named "core" uses "AUTH_core", and
        // two modules with the same name share one file.
        final String fileName = String.format( "AUTH_%s", libraryInterface.getName() );
        // The application context keeps the preferences apart from the caller's lifecycle.
        // MODE_PRIVATE limits the file to this app.
        preferences = context.getApplicationContext().getSharedPreferences( fileName, Context.MODE_PRIVATE );
    }

}
