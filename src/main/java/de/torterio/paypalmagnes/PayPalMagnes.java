/*
 * Exposes two actions to the Cordova web layer: one sets up the PayPal Magnes SDK and caches the
 * client metadata id it returns, and the other hands that cached id back. The id lives in a single
 * field, so the second action only yields a value after the first has run on this plugin instance.
 */
package de.torterio.paypalmagnes;

import android.app.Activity;
import android.content.Context;

import lib.android.paypal.com.magnessdk.MagnesSDK;
import lib.android.paypal.com.magnessdk.MagnesSettings;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class PayPalMagnes extends CordovaPlugin {
    /**
     * Null until initMagnesSdk stores the SDK's id; while null, the getter action reports an
     * error.
     */
    private String payPalClientMetadataId = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    // execute() comes for both calls your plugin should act on.
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if (action.equals("initMagnesSdk")) {
            boolean initSuccessful = this.initMagnesSdk();

            if(initSuccessful)
                callbackContext.success("true");
            else
                callbackContext.error("Failed to initialize magnes sdk");

            // True tells Cordova the action name was recognised even when the callback reported an
            // error; unknown names fall through to false.
            return true;
        } else if (action.equals("getPayPalClientMetadataId")) {
            String result = this.getPayPalClientMetadataId();

            if(result != null)
                callbackContext.success(result);
            else
                callbackContext.error("Magnes sdk not initialized or id not received from sdk.");

            return true;
        } else return false;
    }

    private String getPayPalClientMetadataId() {
        return payPalClientMetadataId;
    }

    //Initializes the Magnes SDK and stores the client metadata id
    private boolean initMagnesSdk() {
        cordova.setActivityResultCallback(this);

        final Activity activity = cordova.getActivity();
        final Context applicationContext = activity.getApplicationContext();

        // Built from the application context rather than the activity, with no options set on the
        // builder.
        MagnesSettings magnesSettings = new MagnesSettings.Builder(applicationContext).build();

        MagnesSDK.getInstance().setUp(magnesSettings);
        // The id is read once here and reused by every later getter call; calling init again
        // overwrites it.
        this.payPalClientMetadataId = MagnesSDK.getInstance().collectAndSubmit(applicationContext)
                .getPaypalClientMetaDataId();

        return true;
    }

}
