/*
 * Connects Cordova plugin calls to the CAManager framework and answers each call through its
 * CallbackContext, often after the work has finished on a coroutine or on Cordova's thread pool.
 * getInstance creates one shared wrapper. initialiseCore sets the coreInitialised flag that
 * isCoreInitialised reports. pluginInitialise must run before startListeningForUserInputRequest,
 * or the listener is never attached to the input wrapper. For a consent request, the listener
 * sends a "crowdPermission" event over a kept-open callback and stores a one-shot handler, which
 * sendUserInputResponse then calls with the JavaScript answer.
 */
package de.bellevia.talvevan

import android.content.Context
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.settings.CAManagerSettings
import de.talvevan.caframework.userInput.CAUserInputListener
import de.talvevan.caframework.userInput.CAUserInputType
import de.talvevan.caframework.userInput.CAUserInputWrapper
import de.talvevan.caframework.userInput.CAUserInputWrapperImpl
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

/**
 * The constructor is private, so instances come only from getInstance in the companion object.
 */
class CACoreWrapper private constructor(
    private val cordovaPlugin: CACordovaPlugin,
    private val crowdSensingWrapper: CACrowdSensingWrapper,
    private val motionClassifierWrapper: CAMotionClassifierWrapper,
    private val permissionHandler: CAPermissionHandler,
) {

    /**
     * Stays false until the initialise callback reports OK or OFFLINE_MODE_ACTIVE, and nothing in
     * this class sets it back to false, reset included.
     */
    private var coreInitialised: Boolean = false
    /**
     * Stays null until pluginInitialise runs; the safe call in startListeningForUserInputRequest
     * then skips attaching the listener without any error.
     */
    private var inputWrapper: CAUserInputWrapper? = null
    internal fun pluginInitialise() {
        inputWrapper = CAUserInputWrapperImpl.shared

        permissionHandler.registerForActivityResult()
    }

    /**
     * Once set, this makes later calls to startListeningForUserInputRequest fail, and nothing here
     * clears it.
     */
    private var userInputListener: CAUserInputListener? = null
    /**
     * Holds at most one pending consent answer; a new request replaces any earlier handler that
     * has not been answered.
     */
    internal var userResponseHandler: ((Boolean) -> Unit)? = null

    /**
     * The success or error reaches JavaScript from inside the CAManager.initialize callback, not
     * when this method returns.
     */
    internal fun initialiseCore(callbackContext: CallbackContext?) {
        Timber.plant(Timber.DebugTree())

        val appContext: Context = cordovaPlugin.cordova.context.applicationContext

        // The user ID rotation period is one day, which TimeUnit converts to 86,400,000
        // milliseconds.
        val params: CAManagerSettings = CAManagerSettings.Builder()
            .registrationKey("YOUR_REGISTRATION_KEY")
            .userIdRotationPeriod(TimeUnit.DAYS.toMillis(1))
            .build()

        CAManager.initialize(appContext, params) { result ->
            Timber.d("CACore initialisation result: %s", result)
            // OFFLINE_MODE_ACTIVE counts as success, as it does for the framework.
            if (result == CAStatus.OK || result == CAStatus.OFFLINE_MODE_ACTIVE) {
                coreInitialised = true
                callbackContext?.success()
            } else {
                callbackContext?.error("Failed to initialise CACore. Status: $result")
            }
        }
    }


    /**
     * Always sends OK status with the flag as a boolean payload, so false means not initialised
     * rather than a failed call.
     */
    internal fun isCoreInitialised(callbackContext: CallbackContext?) {
        val result: PluginResult = PluginResult(PluginResult.Status.OK, coreInitialised)
        callbackContext?.sendPluginResult(result)
    }

    /**
     * Expects exactly two arguments with the key at index 1, and index 0 is ignored; for example
     * ["x", "abc"] is accepted and ["abc"] goes to the error branch.
     */
    internal fun setLicenseKey(args: JSONArray?, callbackContext: CallbackContext?) {
        if (args?.length() == 2 && args.getString(1) != null) {
            val applicationContext: Context = cordovaPlugin.cordova.context.applicationContext
            val licenceKey: String = args.getString(1)
            // Success is sent after setLicenseKey returns, and no status from it is checked.
            cordovaPlugin.cordova.threadPool.execute {
                CAManager.setLicenseKey(applicationContext, licenceKey)
                val result: PluginResult = PluginResult(PluginResult.Status.OK)
                callbackContext?.sendPluginResult(result)
            }
        } else {
            Timber.e("Failed to set licence key. No license key supplied.")
            callbackContext?.error("Failed to set licence key. No license key supplied.")
        }
    }

    /**
     * Only CAStatus.OK counts as success; any other status returns the error message.
     */
    internal fun requestRemoteDataDeletion(args: JSONArray?, callbackContext: CallbackContext?) {
        CoroutineScope(Dispatchers.Main).launch {
            val result = CAManager.requestServerUserDataWipe()
            if (result == CAStatus.OK) {
                callbackContext?.success()
            } else {
                callbackContext?.error("wipe request has failed")
            }
        }
    }

    /**
     * Clears the crowd sensing cache, then the motion classifier cache, then the framework's local
     * user data, and always reports success afterwards.
     */
    internal fun clearLocalCache(callbackContext: CallbackContext?) {
        CoroutineScope(Dispatchers.IO).launch {
            crowdSensingWrapper.clearLocalCache()
            motionClassifierWrapper.clearLocalCache()
            CAManager.wipeLocalUserData()
            callbackContext?.success()
        }
    }

    /**
     * Resets the two wrappers before CAManager clears its data and releases; only the releaseAll
     * status decides success or error.
     */
    internal fun reset(callbackContext: CallbackContext?) {
        CoroutineScope(Dispatchers.IO).launch {
            motionClassifierWrapper.reset()
            crowdSensingWrapper.reset()
            CAManager.clearAllData()
            val status = CAManager.releaseAll()
            if (status == CAStatus.OK) {
                callbackContext?.success()
            } else {
                callbackContext?.error("wipe request has failed")
            }
        }
    }

    /**
     * Uses the same two-argument layout as setLicenseKey, and sends a bare ERROR result with no
     * message when CAManager.instance is null.
     */
    internal fun setLocalTag(args: JSONArray?, callbackContext: CallbackContext?) {
        if (args?.length() == 2 && args.getString(1) != null) {
            val applicationContext: Context = cordovaPlugin.cordova.context.applicationContext
            val tag: String = args.getString(1)
            CoroutineScope(Dispatchers.IO).launch {
                val caManager = CAManager.instance
                if (caManager != null) {
                    caManager.setLocalTag(tag)
                    val result: PluginResult = PluginResult(PluginResult.Status.OK)
                    callbackContext?.sendPluginResult(result)
                } else {
                    val result: PluginResult = PluginResult(PluginResult.Status.ERROR)
                    callbackContext?.sendPluginResult(result)
                }
            }
        } else {
            Timber.e("Failed to set local tag. No local tag supplied.")
            callbackContext?.error("Failed to set local tag. No local tag supplied.")
        }
    }

    /**
     * Returns true in both branches, so the error for a second call goes only through the
     * callback.
     */
    internal fun startListeningForUserInputRequest(callbackContext: CallbackContext?): Boolean {
        if (userInputListener != null) {
            callbackContext?.error("inputWrapper listener already set")
            return true
        }

        val result: PluginResult = PluginResult(PluginResult.Status.OK)
        // The callback stays open so that later consent events can be sent through the same
        // CallbackContext.
        result.keepCallback = true
        callbackContext?.sendPluginResult(result)

        userInputListener = object : CAUserInputListener {
            override fun onUserInputRequested(
                inputType: CAUserInputType,
                result: ((Any) -> Unit)?
            ) {
                // Other input types are ignored, and their result callback is never called.
                if (inputType == CAUserInputType.CROWD_SENSING_AGREEMENT_REQUESTED) {
                    // JavaScript receives {"type": "crowdPermission"} and is expected to answer
                    // through sendUserInputResponse.
                    val jsonObject: JSONObject = JSONObject()
                    jsonObject.put("type", "crowdPermission")
                    val pluginResult: PluginResult = PluginResult(PluginResult.Status.OK, jsonObject)
                    pluginResult.keepCallback = true
                    callbackContext?.sendPluginResult(pluginResult)
                    // The answer arrives later through sendUserInputResponse
                    userResponseHandler = { granted: Boolean ->
                        result?.invoke(granted)
                        userResponseHandler = null
                    }
                }
            }

        }

        inputWrapper?.userInputListener = userInputListener
        return true
    }


    internal fun sendUserInputResponse(args: JSONArray?, callbackContext: CallbackContext?) {
        // The answer is read from index 0; a null args array leads to the error branch below.
        val granted: Boolean? = args?.getBoolean(0)
        if (granted == null) {
            val result: PluginResult = PluginResult(PluginResult.Status.ERROR, "Invalid user response")
            callbackContext?.sendPluginResult(result)
            return
        }

        // Calls the pending handler, which passes the answer on and then clears itself. With no
        // request pending, nothing is called, but OK is still sent back.
        userResponseHandler?.invoke(granted)

        // For example, [true] forwards true to the framework and sends OK with true back to
        // JavaScript.
        val result: PluginResult = PluginResult(PluginResult.Status.OK, granted)
        callbackContext?.sendPluginResult(result)
    }

    companion object {

        /**
         * Volatile, together with the synchronized second check in getInstance, makes sure only
         * one wrapper is built when threads race.
         */
        @Volatile
        private var instance: CACoreWrapper? = null

        /**
         * Retrieves an instance of the CACoreWrapper
         *
         * @param cordovaPlugin Pass in the CACordovaPlugin object for access to Android methods.
         * @param crowdSensingWrapper Pass in the CACrowdSensingWrapper
         * @param motionClassifierWrapper Pass in the CAMotionClassifierWrapper
         * @param permissionHandler Pass in the CAPermissionHandler
         * @return Returns an instance of the CACoreWrapper
         */
        fun getInstance(
            cordovaPlugin: CACordovaPlugin,
            crowdSensingWrapper: CACrowdSensingWrapper,
            motionClassifierWrapper: CAMotionClassifierWrapper,
            permissionHandler: CAPermissionHandler
        ): CACoreWrapper {
            // Only the arguments of the first call are used; later calls get the existing wrapper,
            // and their arguments are ignored.
            return instance ?: synchronized(this) {
                instance ?: CACoreWrapper(
                    cordovaPlugin,
                    crowdSensingWrapper,
                    motionClassifierWrapper,
                    permissionHandler
                ).also { instance = it }
            }
        }
    }
}
