/*
 * Routes calls from the Cordova JavaScript layer to native handler objects by action name. A fixed
 * set of core actions goes straight to the core wrapper. Any other action is offered in turn to
 * the crowd sensing, permission, motion classifier and foreground service handlers, and the first
 * whose canHandle accepts it handles the call. Returning false reports the action as unhandled.
 */
package de.bellevia.talvevan

import org.apache.cordova.CallbackContext
import org.apache.cordova.CordovaPlugin
import org.json.JSONArray
import org.json.JSONException

class CACordovaPlugin : CordovaPlugin() {

    /**
     * Each accessor calls getInstance with this plugin on every use, and nothing is cached in a
     * field here.
     */
    private fun getMotionClassifierWrapper() = CAMotionClassifierWrapper.getInstance(this)
    private fun getCrowdSensingWrapper() = CACrowdSensingWrapper.getInstance(this)
    private fun getPermissionHandler() = CAPermissionHandler.getInstance(this)
    private fun getForegroundServiceController() = CAForegroundServiceController.getInstance(this)

    /**
     * The core wrapper gets the crowd sensing, motion classifier and permission objects from the
     * same accessors, but not the foreground service controller.
     */
    private fun getCoreWrapper() = CACoreWrapper.getInstance(
        this,
        getCrowdSensingWrapper(),
        getMotionClassifierWrapper(),
        getPermissionHandler()
    )

    /**
     * Passes Cordova's plugin initialisation hook on to the core wrapper.
     */
    override fun pluginInitialize() = getCoreWrapper().pluginInitialise()

    @Throws(JSONException::class)
    override fun execute(
        action: String?,
        args: JSONArray?,
        callbackContext: CallbackContext?
    ): Boolean {
        // Core actions match by exact string before any delegation, pass args and a possibly null
        // callbackContext through unchecked, and always return true.
        if (action == "initialiseCore") {
            getCoreWrapper().initialiseCore(callbackContext)
            return true
        }
        if (action == "isCoreInitialised") {
            getCoreWrapper().isCoreInitialised(callbackContext)
            return true
        }
        if (action == "setLicenseKey") {
            getCoreWrapper().setLicenseKey(args, callbackContext)
            return true
        }
        if (action == "clearLocalCache") {
            getCoreWrapper().clearLocalCache(callbackContext)
            return true
        }
        if (action == "requestRemoteDataDeletion") {
            getCoreWrapper().requestRemoteDataDeletion(
                args,
                callbackContext
            )
            return true
        }
        if (action == "reset") {
            getCoreWrapper().reset(callbackContext)
            return true
        }
        if (action == "setLocalTag") {
            getCoreWrapper().setLocalTag(args, callbackContext)
            return true
        }
        if (action == "startListeningForUserInputRequest") {
            getCoreWrapper()
                .startListeningForUserInputRequest(callbackContext)
            return true
        }
        if (action == "sendUserInputResponse") {
            getCoreWrapper().sendUserInputResponse(
                args,
                callbackContext
            )
            return true
        }

        // Delegation needs a non-null action and context. Order decides which handler wins an
        // action that several claim, and the handler's own result is returned.
        if (action != null && callbackContext != null) {
            if (getCrowdSensingWrapper().canHandle(action) ) return getCrowdSensingWrapper()
                .handle(action, args, callbackContext)
            if (getPermissionHandler().canHandle(action)) return getPermissionHandler()
                .handle(action, args, callbackContext)
            if (getMotionClassifierWrapper().canHandle(action)) return getMotionClassifierWrapper()
                .handle(action, args, callbackContext)
            if (getForegroundServiceController().canHandle(action)) return getForegroundServiceController()
                .handle(action, args, callbackContext)
        }
        // A null action, a null callbackContext on a non-core action, or an unclaimed action ends
        // here.
        return false
    }
}
