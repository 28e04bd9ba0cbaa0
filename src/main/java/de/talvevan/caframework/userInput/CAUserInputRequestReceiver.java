/*
 * Turns an incoming broadcast into a typed user-input request and hands it to one subclass hook
 * per request type. The final onReceive reads the type id, the request id and a Serializable
 * payload from the intent under the three key constants, then passes them to handleRequest, which
 * switches on the type id. Senders must therefore put the extras under exactly these keys. For the
 * sandbox-mode and invalid-licence types the receiver first reacts itself, with a toast or a
 * critical-message screen, and only then calls the subclass hook. Type ids with no matching case
 * are logged and otherwise ignored.
 */
package de.talvevan.caframework.userInput;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import de.talvevan.caframework.CACriticalMessageActivity;

import java.io.Serializable;

import timber.log.Timber;

/**
 * Auxiliary class, which defines the basic structure for receivers
 * of user input requests
 */
public abstract class CAUserInputRequestReceiver extends BroadcastReceiver {

    private static final String TAG = CAUserInputRequestReceiver.class.getSimpleName();

    /*
    |-----------------------------------------------------------------------------------------------
    | Constants
    |-----------------------------------------------------------------------------------------------
    */

    /**
     * Indicates a request type id
     */
    public static final String REQUEST_TYPE_ID = "requestTypeId";

    /**
     * Indicates a request id
     */
    public static final String REQUEST_ID = "requestId";

    /**
     * Indicates the needed information for the request given the specific request id
     */
    public static final String REQUEST_DATA = "requestData";

    /**
     * Handle request user input request
     */
    @Override
    public final void onReceive(Context context, Intent intent) {

        // A missing type id becomes -1, which is logged and then dispatched like any other value.
        int requestTypeId = intent.getIntExtra(REQUEST_TYPE_ID, -1);
        // The request id is not inspected by this class; it is only logged and forwarded to the
        // hook unchanged, -1 included.
        int requestId = intent.getIntExtra(REQUEST_ID, -1);
        Timber.d("onReceive(): requestTypeId[%d], requestId[%d]", requestTypeId, requestId);

        // The payload is null when the sender added none, and both the hooks and the
        // critical-message text receive it as is.
        Serializable requestData = intent.getSerializableExtra(REQUEST_DATA);
        // handleRequest is private and onReceive is final, so subclasses can change only what each
        // hook does, not which hook runs for a type.
        handleRequest(context, requestTypeId, requestId, requestData);
    }

    /*
    |-----------------------------------------------------------------------------------------------
    | Auxiliary Methods
    |-----------------------------------------------------------------------------------------------
    */

    /**
     * Handle incoming request
     *
     * @param context        current activity context
     * @param requestTypeId  id of request type
     * @param requestId      id of request command
     * @param requestData    data of the request
     */
    private void handleRequest(Context context, int requestTypeId, int requestId, Serializable requestData) {

        // There is no default branch: an unknown type id, including -1 from a missing extra, ends
        // the call without any hook running.
        switch (requestTypeId) {

            // Each case forwards the request id and payload untouched to the matching abstract
            // hook; every type calls exactly one hook except the last two, which add a built-in
            // reaction first.
            case CAUserInputRequest.CROWD_USER_AGREEMENT_REQUESTED:

                onCrowdUserAgreementForRecordingRequested(context, requestId, requestData);
                break;

            case CAUserInputRequest.COMMAND_PIN_CODE_ENTER_REQUESTED:

                onCommandPinEnterRequested(context, requestId, requestData);
                break;

            case CAUserInputRequest.COMMAND_PIN_CODE_CREATE_REQUESTED:

                onCommandPinCreationRequested(context, requestId, requestData);
                break;

            case CAUserInputRequest.COMMAND_PIN_CODE_CHANGE_REQUESTED:

                onCommandPinChangeRequested(context, requestId, requestData);
                break;

            case CAUserInputRequest.COMMAND_USER_KEY_ENTER_REQUESTED:

                onCommandUserKeyEnterRequested(context, requestId, requestData);
                break;

            case CAUserInputRequest.COMMAND_USER_KEY_CHANGE_REQUESTED:

                onCommandUserKeyChangeRequested(context, requestId, requestData);
                break;

            case CAUserInputRequest.COMMAND_USER_KEY_INVALID_INFO_REQUESTED:

                onCommandUserKeyInvalidInfoRequested(context, requestId, requestData);
                break;

            case CAUserInputRequest.MGR_PUSH_SCHEDULE:
                onMgrPushSchedule(context, requestId, requestData);
                break;

            case CAUserInputRequest.MGR_PUSH_MESSAGE:
                onMgrPushMessage(context, requestId, requestData);
                break;

            case CAUserInputRequest.MGR_LOCATION_PROVIDER_DISABLED:
                onMgrLocationProvidersDisabled(context, requestId, requestData);
                break;

            case CAUserInputRequest.MGR_SANDBOX_MODE:
                // The toast appears before the subclass hook runs, and it is shown every time such
                // a request arrives, whatever the hook then does.
                onMgrSandBoxModeActiveCritical(context);
                onMgrSandBoxModeActive(context, requestId, requestData);
                break;

            case CAUserInputRequest.MGR_INVALID_SFL_LICENSE:
                // The critical screen is started with the raw payload before the subclass hook
                // sees the same payload, so one broadcast triggers both reactions.
                onMgrInvalidSflLicenseErrorCritical(context, requestData);
                onMgrInvalidSflLicenseError(context, requestId, requestData);
                break;
        }
    }

    /*
    |-----------------------------------------------------------------------------------------------
    | Magic Methods
    |-----------------------------------------------------------------------------------------------
    */

    /**
     * Launches an activity with a critical message about an invalid sfl licence.
     *
     * @param context   current activity context
     * @param params    value inserted into the message
     */
    private void onMgrInvalidSflLicenseErrorCritical(Context context,  Serializable params) {

        Intent i = new Intent(context, CACriticalMessageActivity.class);
        // The payload is inserted through its toString. A payload "Foo" gives "No permission to
        // use Foo library", and a null payload gives "No permission to use null library".
        String s = String.format("No permission to use %s library", params);
        // A receiver's context is not an Activity, and Android requires this flag to start an
        // activity from such a context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The text travels under this literal key, so the activity that shows it must read the
        // same key.
        i.putExtra("sis_critical_message", s);
        context.startActivity(i);
    }

    /**
     * Shows a toast if the sandbox mode is active
     *
     * @param context   current activity context
     */
    private void onMgrSandBoxModeActiveCritical(Context context) {

        String message = "SandBox mode active";
        // The text is fixed and not localized; the request id and payload of the sandbox request
        // play no part in it.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * When the request type id indicates a crowd user user agreement
     *
     * @param context    current activity context
     * @param requestId  id of request
     * @param params    parameters depending on the request
     */
    protected abstract void onCrowdUserAgreementForRecordingRequested(Context context, int requestId, Serializable params);

    /**
     * When the request type id indicates a pin enter request
     *
     * @param context    current activity context
     * @param requestId  id of request
     * @param params    parameters depending on the request
     */
    protected abstract void onCommandPinEnterRequested(Context context, int requestId, Serializable params);

    /**
     * When the request type id indicates a pin creation request
     *
     * @param context    current activity context
     * @param requestId  id of request
     * @param params    parameters depending on the request
     */
    protected abstract void onCommandPinCreationRequested(Context context, int requestId, Serializable params);

    /**
     * When the request type id indicates a pin change request
     *
     * @param context    current activity context
     * @param requestId  id of request
     * @param params    parameters depending on the request
     */
    protected abstract void onCommandPinChangeRequested(Context context, int requestId, Serializable params);

    /**
     * When the request type id indicates a user-key enter request
     *
     * @param context    current activity context
     * @param requestId  id of request
     * @param params    parameters depending on the request
     */
    protected abstract void onCommandUserKeyEnterRequested(Context context, int requestId, Serializable params);

    /**
     * When the request type id indicates a user-key change request
     *
     * @param context    current activity context
     * @param requestId  id of request
     * @param params    parameters depending on the request
     */
    protected abstract void onCommandUserKeyChangeRequested(Context context, int requestId, Serializable params);

    /**
     * When the request type id indicates a user-key invalid info request
     *
     * @param context    current activity context
     * @param requestId  id of request
     * @param params    parameters depending on the request
     */
    protected abstract void onCommandUserKeyInvalidInfoRequested(Context context, int requestId, Serializable params);

    /**
     * When the request type id indicates a push schedule request
     *
     * @param context    current activity context
     * @param requestId  id of request
     * @param params    parameters depending on the request
     */
    protected abstract void onMgrPushSchedule(Context context, int requestId, Serializable params);

    /**
     * When the request type id indicates a push message request
     *
     * @param context    current activity context
     * @param requestId  id of request
     * @param params    parameters depending on the request
     */
    protected abstract void onMgrPushMessage(Context context, int requestId, Serializable params);

    /**
     * When the request type id indicates that location providers are disabled
     *
     * @param context    current activity context
     * @param requestId  id of request
     * @param params    parameters depending on the request
     */
    protected abstract void onMgrLocationProvidersDisabled(Context context, int requestId, Serializable params);

    /**
     * When the request type id indicates that the sandbox mode is active
     *
     * @param context    current activity context
     * @param requestId  id of request
     * @param params    parameters depending on the request
     */
    protected abstract void onMgrSandBoxModeActive(Context context, int requestId, Serializable params);

    /**
     * When the request type id indicates an invalid sfl licence
     *
     * @param context    current activity context
     * @param requestId  id of request
     * @param params    parameters depending on the request
     */
    protected abstract void onMgrInvalidSflLicenseError(Context context, int requestId, Serializable params);
}
