package de.talvevan.caframework.fcm;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import timber.log.Timber;

/**
 * Service which listens for Firebase-cloud-messaging tokens.
 */
public class TokenListenerServiceFCM extends FirebaseMessagingService {

    @Override
    public void onNewToken( final String token ) {

        super.onNewToken( token );

        Timber.d( "Received new token: %s", token );
        final Intent intent = new Intent();
        // Receivers of this app must register for this exact action string and read the token from
        // the "DATA" extra; the package keeps the token inside the app.
        intent.setAction( "de.talvevan.caframework.token" );
        intent.setPackage( getPackageName() );
        intent.putExtra( "DATA", token );
        sendBroadcast( intent );
    }

}
