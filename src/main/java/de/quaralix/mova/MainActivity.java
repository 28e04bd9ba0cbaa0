/*
 * Starts the Cordova activity, registers the framework's user-input receiver, then loads the
 * configured launch page into the web view.
 */
package de.quaralix.mova;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserInputRequestReceiver.register(this);
        loadUrl(launchUrl);
    }
}
