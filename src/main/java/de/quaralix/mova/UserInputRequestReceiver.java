/*
 * Listens for the CA framework's user-input broadcasts for the app. MainActivity calls register on
 * every onCreate, but only the first call in a process builds a receiver and registers it on the
 * application context. The action it listens for is the package name joined to the framework's
 * BROADCAST_ACTION. Every request hook below has an empty body, so this class answers none of
 * those requests itself.
 */
package de.quaralix.mova;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import de.talvevan.caframework.userInput.CAUserInputRequestReceiver;
import de.talvevan.caframework.userInput.CAUserInputWrapperImpl;

import java.io.Serializable;

/**
 * The app's receiver of the CA framework's user-input requests. The base class shows the licence error and the
 * sandbox notice; the app has no screen for the other requests.
 */
public class UserInputRequestReceiver extends CAUserInputRequestReceiver {

    /**
     * Set by the first register call and never cleared in this class, so it marks the process as
     * registered and keeps the receiver reachable.
     */
    private static UserInputRequestReceiver instance;

    /**
     * Registers the receiver on the application context, once per process. The framework's broadcast is
     * implicit, so a manifest entry would not receive it.
     */
    static void register(Context context) {
        // onCreate runs again whenever the activity is recreated, for example after a rotation.
        // This early return keeps a single registration, so each broadcast is handled once.
        if (instance != null) return;
        instance = new UserInputRequestReceiver();
        // The application context lives as long as the process, so the registration is not tied to
        // one activity instance.
        Context app = context.getApplicationContext();
        IntentFilter filter = new IntentFilter(app.getPackageName() + "." + CAUserInputWrapperImpl.BROADCAST_ACTION);
        // RECEIVER_NOT_EXPORTED exists from API 33 on and keeps broadcasts from other apps out.
        // Apps targeting recent Android versions must give such an export flag for a
        // context-registered receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(instance, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(instance, filter);
        }
    }

    /**
     * The requestId and params of each request are ignored by these empty overrides.
     */
    @Override
    protected void onCrowdUserAgreementForRecordingRequested(Context context, int requestId, Serializable params) {
    }

    @Override
    protected void onCommandPinEnterRequested(Context context, int requestId, Serializable params) {
    }

    @Override
    protected void onCommandPinCreationRequested(Context context, int requestId, Serializable params) {
    }

    @Override
    protected void onCommandPinChangeRequested(Context context, int requestId, Serializable params) {
    }

    @Override
    protected void onCommandUserKeyEnterRequested(Context context, int requestId, Serializable params) {
    }

    @Override
    protected void onCommandUserKeyChangeRequested(Context context, int requestId, Serializable params) {
    }

    @Override
    protected void onCommandUserKeyInvalidInfoRequested(Context context, int requestId, Serializable params) {
    }

    @Override
    protected void onMgrPushSchedule(Context context, int requestId, Serializable params) {
    }

    @Override
    protected void onMgrPushMessage(Context context, int requestId, Serializable params) {
    }

    @Override
    protected void onMgrLocationProvidersDisabled(Context context, int requestId, Serializable params) {
    }

    @Override
    protected void onMgrSandBoxModeActive(Context context, int requestId, Serializable params) {
    }

    @Override
    protected void onMgrInvalidSflLicenseError(Context context, int requestId, Serializable params) {
    }
}
