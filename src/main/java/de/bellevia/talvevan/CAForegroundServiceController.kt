/*
 * Bridges Cordova plugin actions to the CA framework's foreground service and location sensing
 * reports. One controller instance is created lazily and stays bound to the first plugin passed
 * in. canHandle recognizes six action names and handle sends each to a private method that answers
 * through the CallbackContext. Notification content arrives as a four-string JSON array whose last
 * entry is resolved to a drawable by name. A subscription keeps its callback open and caches the
 * latest state per module, which getLocationSensorStatus reads back; both cached states stay
 * INACTIVE until a change is reported.
 */
package de.bellevia.talvevan

import android.util.Log
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.LibraryInterface
import de.talvevan.caframework.sensing.LocationSensingState
import de.talvevan.caframework.sensing.LocationSensingStateChangeListener
import de.talvevan.caframework.sfl.crowd.CACrowdSensingManager
import de.talvevan.caframework.sfl.motionclassifier.CAMotionClassifier
import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CAForegroundServiceController private constructor(private val cordovaPlugin: CACordovaPlugin) {
    data class NotificationData(val title: String, val text: String, val bigText: String, val imageName: String)
    companion object {
        @Volatile
        private var instance: CAForegroundServiceController? = null

        /**
         * Double-checked locking: the volatile field lets the fast path skip the lock, and the
         * second null check inside synchronized stops two threads from each creating a controller.
         * Later calls ignore their cordovaPlugin argument, so the controller keeps using the first
         * plugin.
         */
        fun getInstance(cordovaPlugin: CACordovaPlugin): CAForegroundServiceController {
            return instance ?: synchronized(this) {
                instance ?: CAForegroundServiceController(cordovaPlugin).also {
                    instance = it
                }
            }
        }
    }
    fun canHandle(action: String): Boolean {
        return when (action) {
            "startForegroundService" -> true
            "stopForegroundService" -> true
            "setupNotificationContent" -> true
            "updateNotificationContent" -> true
            "getLocationSensorStatus" -> true
            "subscribeToLocationSensingStateChanges" -> true
            else -> false
        }
    }
    /**
     * Every branch returns true, unknown actions included, so names are only filtered by
     * canHandle.
     */
    fun handle(action: String, args: JSONArray?, callbackContext: CallbackContext): Boolean {
        when (action) {
            "startForegroundService" -> return startForegroundService(callbackContext)
            "stopForegroundService" -> return stopForegroundService(callbackContext)
            "setupNotificationContent" -> return setupNotificationContent(callbackContext, args)
            "updateNotificationContent" -> return updateNotificationContent(callbackContext)
            "getLocationSensorStatus" -> return getLocationSensorStatus(callbackContext)
            "subscribeToLocationSensingStateChanges" -> return subscribeToLocationSensingStateChanges(callbackContext)
            else -> {
                /* Not implemented */
                return true
            }
        }
    }

    /**
     * Only a missing context produces an error; if CAManager.instance or its
     * foregroundServiceManager is null, the start call is skipped and success is still reported.
     */
    private fun startForegroundService(callbackContext: CallbackContext): Boolean {
        val context = cordovaPlugin.cordova.context
        if(context == null) {
            callbackContext.error("Cannot continue without a activity.")
            return true
        }
        CAManager.instance?.foregroundServiceManager?.startService(context)
        callbackContext.success()
        return true
    }
    private fun updateNotificationContent(callbackContext: CallbackContext): Boolean {
        val context = cordovaPlugin.cordova.context
        if(context == null) {
            callbackContext.error("Cannot continue without a activity.")
            return true
        }
        CAManager.instance?.foregroundServiceManager?.updateNotification(context)
        callbackContext.success()
        return true
    }

    /**
     * Expects args such as ["Title","Text","Long text","ic_name"], where the fourth entry names a
     * drawable resource in the app package.
     */
    private fun setupNotificationContent(callbackContext:CallbackContext, args:JSONArray?): Boolean {
        val context = cordovaPlugin.cordova.context
        if(context == null) {
            callbackContext.error("Cannot continue without a valid context.")
            return true
        }
        val data = parseJSONArray(args)
        if(data==null){
            callbackContext.error("Error setting notification data. Arguments malformed")
            return true
        }
        val id = context.resources.getIdentifier(
            data.imageName, "drawable", context.packageName
        )

        // getIdentifier returns 0 when no resource matches the name.
        if(id == 0){
            Log.e("CACordovaPlugin","Could not find specified drawable.")
            // Without a drawable the manager's default icon is used
            CAManager.instance?.foregroundServiceManager?.setupNotificationContent(
                context,
                title = data.title,
                body = data.text,
                bigText = data.bigText
            )
        }else{
            CAManager.instance?.foregroundServiceManager?.setupNotificationContent(context, title = data.title, body = data.text, icon = id, bigText = data.bigText)
        }
        callbackContext.success()
        return true
    }
    private fun stopForegroundService(callbackContext: CallbackContext): Boolean {
        val context = cordovaPlugin.cordova.context
        if(context == null) {
            callbackContext.error("Cannot continue without a activity.")
            return true
        }
        CAManager.instance?.foregroundServiceManager?.stopService(context)
        callbackContext.success()
        return true
    }

    /**
     * A non-null listener marks an existing subscription, and nothing here clears it, so only the
     * first subscribe call succeeds for the controller's lifetime.
     */
    private var listener : LocationSensingStateChangeListener? = null
    /**
     * These cached states change only in the listener callback below.
     */
    private var crowdSensingStatus:LocationSensingState = LocationSensingState.INACTIVE
    private var classifierSensingStatus:LocationSensingState = LocationSensingState.INACTIVE
    private fun subscribeToLocationSensingStateChanges(callbackContext:CallbackContext):Boolean {
        if(this.listener!=null){
            callbackContext.error("Listener already set")
            return true
        }

        // Sending an OK result with keepCallback set keeps the Cordova callback open, so later
        // state messages can use the same context.
        val result = PluginResult(PluginResult.Status.OK)
        result.setKeepCallback(true)
        callbackContext.sendPluginResult(result)

        this.listener = object : LocationSensingStateChangeListener{
            override fun onStateChanged(state: LocationSensingState, module: LibraryInterface) {
                val message = JSONObject()
                var moduleName = "UNKNOWN"
                // A module that matches neither type is reported as UNKNOWN and leaves both cached
                // states unchanged.
                if(module is CACrowdSensingManager){
                    crowdSensingStatus = state
                    moduleName = "CACrowdSensingManager"
                }
                if(module is CAMotionClassifier){
                    classifierSensingStatus = state
                    moduleName = "CAMotionClassifier"
                }
                message.put("state", state.value)
                message.put("module", moduleName)
                val pluginResult = PluginResult(PluginResult.Status.OK, message)
                pluginResult.setKeepCallback(true)
                callbackContext.sendPluginResult(pluginResult)

            }

        }

        // Registration is skipped when CAManager.sensorManager is null, yet the listener field
        // stays set.
        CAManager.sensorManager?.setLocationSensingStateChangeListener(this.listener!!)

        return true
    }

    /**
     * Returns a two-element array, with crowd sensing first and the motion classifier second, each
     * as a state/module object built from the cached values.
     */
    private fun getLocationSensorStatus(callbackContext:CallbackContext):Boolean {
        val cS = JSONObject().put("state",this.crowdSensingStatus.value).put("module","CACrowdSensingManager")
        val cM = JSONObject().put("state",this.classifierSensingStatus.value).put("module","CAMotionClassifier")
        val message = JSONArray().put(cS).put(cM)
        val pluginResult = PluginResult(PluginResult.Status.OK, message)

        callbackContext.sendPluginResult(pluginResult)
        return true
    }

    /**
     * Returns null for null args, a length other than four, or a JSONException from getString; the
     * caller turns null into the malformed-arguments error. For example, three elements give null
     * without any element being read.
     */
    private fun parseJSONArray(jsonArray: JSONArray?): NotificationData? {
        return try {
            if (jsonArray == null || jsonArray.length() != 4) {
                null
            } else {
                val title: String = jsonArray.getString(0)
                val text: String = jsonArray.getString(1)
                val bigText: String = jsonArray.getString(2)
                val imageName: String = jsonArray.getString(3)
                NotificationData(title, text, bigText, imageName)
            }
        } catch (e: JSONException) {
            null
        }
    }

}
