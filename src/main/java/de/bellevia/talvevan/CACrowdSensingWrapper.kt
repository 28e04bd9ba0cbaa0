/*
 * Connects Cordova plugin actions to a crowd sensing manager: canHandle accepts the action names
 * and handle passes each of them to a private method that answers through its CallbackContext. The
 * manager field is set only after initialiseCrowdSensing gets CAStatus.OK. Until then, session
 * queries return empty arrays, enable and disable do nothing but still report success, and the
 * enabled query returns an error. setupCrowdSensingEventListener keeps one callback context open,
 * and a listener forwards manager events to it as plain strings. reset clears the manager and the
 * flag, so initialisation has to run again.
 */
package de.bellevia.talvevan

import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.sfl.crowd.CACrowdSensingManager
import de.talvevan.caframework.sfl.crowd.OnCACrowdSFLListener
import de.talvevan.caframework.sfl.crowd.data.CAScheduledCrowdSession

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONException

/**
 * The constructor is private, so an instance can only be obtained through getInstance.
 */
class CACrowdSensingWrapper private constructor(private val cordovaPlugin: CACordovaPlugin) {
    /**
     * Set to true only inside the OK branch of initialiseCrowdSensing, and set back to false by
     * reset.
     */
    private var crowdSensingInitialised: Boolean = false
    /**
     * Holds the context from the latest setupCrowdSensingEventListener call. Calling setup again
     * replaces it, so only the newest JavaScript callback receives events.
     */
    private var crowdEventEmitterCallbackContext: CallbackContext? = null


    companion object {
        @Volatile
        private var instance: CACrowdSensingWrapper? = null
        /**
         * Uses double-checked locking on the volatile field. The plugin passed on the first call
         * is kept, and the argument of every later call is ignored.
         */
        fun getInstance(cordovaPlugin: CACordovaPlugin):CACrowdSensingWrapper {
            return instance ?: synchronized(this) {
                instance ?: CACrowdSensingWrapper(cordovaPlugin).also { instance = it }
            }
        }
    }

    /**
     * Accepts exactly the seven action names that handle has branches for.
     */
    fun canHandle(action: String): Boolean {
        return when (action) {
            "isCrowdSensingInitialised",
            "initialiseCrowdSensing",
            "setupCrowdSensingEventListener",
            "getActiveSessions",
            "getAllSessions",
            "setCrowdSensingEnabled",
            "isCrowdSensingEnabled" -> true

            else -> false
        }
    }

    @Throws(JSONException::class)
    fun handle(action: String, args: JSONArray?, callbackContext: CallbackContext): Boolean {
        // An action without a branch returns true without sending any result.
        return when (action) {
            "isCrowdSensingInitialised" -> this.isCrowdSensingInitialised(callbackContext)
            "initialiseCrowdSensing" -> this.initialiseCrowdSensing(callbackContext)
            "setupCrowdSensingEventListener" -> this.setupCrowdSensingEventListener(callbackContext)
            "getActiveSessions" -> this.getActiveSessions(callbackContext)
            "getAllSessions" -> this.getAllSessions(callbackContext)
            "setCrowdSensingEnabled" -> this.setCrowdSensingEnabled(callbackContext, args)
            "isCrowdSensingEnabled" -> this.isCrowdSensingEnabled(callbackContext)
            else -> true
        }
    }

    /**
     * Reports the local initialisation flag, not whether sensing is enabled in the manager.
     */
    private fun isCrowdSensingInitialised(callbackContext: CallbackContext): Boolean {
        callbackContext.sendPluginResult(
            PluginResult(
                PluginResult.Status.OK,
                crowdSensingInitialised
            )
        )
        return true
    }

    private var crowdSensingManager: CACrowdSensingManager? = null
    /**
     * The listener object is unregistered before it is registered again, so repeated setup calls
     * hand over the same object. If the manager is still null, nothing is registered, and
     * initialising later does not add the listener, so setup has to run after initialisation to
     * get manager events. The "initialised" string is sent in both cases.
     */
    private fun setupCrowdSensingEventListener(callbackContext: CallbackContext): Boolean {
            this.crowdEventEmitterCallbackContext = callbackContext
            crowdSensingManager?.unregisterOnCACrowdSFLListener(this.crowdEventListener)
            crowdSensingManager?.registerOnCACrowdSFLListener(this.crowdEventListener)
            this.emitCrowdEvent("initialised")
            return true
    }

    /**
     * Each callback calls the default implementation and then emits a fixed event name. The
     * session argument is not passed on to JavaScript.
     */
    private val crowdEventListener = object : OnCACrowdSFLListener {
        override fun onNewCrowdScheduleData() {
            super.onNewCrowdScheduleData()
            emitCrowdEvent("cacrowd_new_schedule_data")
        }

        override fun onCAReachedRecordingZone(crowdSession: CAScheduledCrowdSession?) {
            super.onCAReachedRecordingZone(crowdSession)
            emitCrowdEvent("cacrowd_reached_recording_zone")
        }

        override fun onCALeftRecordingZone(crowdSession: CAScheduledCrowdSession?) {
            super.onCALeftRecordingZone(crowdSession)
            emitCrowdEvent("cacrowd_left_recording_zone")
        }

        override fun onCARecordingSessionBegan(crowdSession: CAScheduledCrowdSession?) {
            super.onCARecordingSessionBegan(crowdSession)
            emitCrowdEvent("cacrowd_recording_session_started")
        }

        override fun onCARecordingSessionEnded(crowdSession: CAScheduledCrowdSession?) {
            super.onCARecordingSessionEnded(crowdSession)
            emitCrowdEvent("cacrowd_recording_session_ended")
        }
    }

    /**
     * keepCallback keeps the JavaScript callback open for further results. If no listener context
     * has been set up, the event is dropped.
     */
    private fun emitCrowdEvent(event: String) {
        val result = PluginResult(PluginResult.Status.OK, event)
        result.keepCallback = true
        crowdEventEmitterCallbackContext?.sendPluginResult(result)
    }

    private fun initialiseCrowdSensing(callbackContext: CallbackContext): Boolean {
        // Initialisation finishes asynchronously, and the result reaches the callback later. The
        // method returns true right away, before the status is known.
        CACrowdSensingManager.startInitialization { status ->
            if (status == CAStatus.OK) {
                // The manager is fetched with the application context only after an OK status, so
                // a failed initialisation leaves the field unchanged.
                crowdSensingManager = CACrowdSensingManager.getInstance(
                    cordovaPlugin.cordova.activity.applicationContext
                )
                crowdSensingInitialised = true
                callbackContext.success()
            } else {
                callbackContext.error("Failed to initialise CrowdSensing. Status: $status")
            }
        }
        return true
    }

    private fun getActiveSessions(callbackContext: CallbackContext): Boolean {
        // Before initialisation this returns an empty JSON array rather than an error.
        val sessions = crowdSensingManager?.activeRecordingSessions ?: emptyList()
        callbackContext.success(sessionData(sessions))
        return true
    }

    private fun getAllSessions(callbackContext: CallbackContext): Boolean {
        val sessions = crowdSensingManager?.allScheduledRecordingSessions ?: emptyList()
        callbackContext.success(sessionData(sessions))
        return true
    }

    /**
     * The JSONArray collection constructor wraps each map, including the nested maps, as a
     * JSONObject.
     */
    private fun sessionData(sessions: List<CAScheduledCrowdSession>): JSONArray {
        val sessionData = sessions.map { sessionToMap(it) }
        return JSONArray(sessionData)
    }

    /**
     * Missing outlines and exclusion zones become empty lists, and each missing extreme point
     * becomes 0.0. This way JavaScript always receives the same keys for every zone.
     */
    private fun sessionToMap(session: CAScheduledCrowdSession): Map<String, Any> {
        return mapOf(
            "schedule" to session.caCrowdSession.schedule,
            "sessionId" to session.caCrowdSession.id,
            "qos" to mapOf(
                "sensingMode" to session.caCrowdSession.recordingQoS.sensingMode,
                "angleFilter" to session.caCrowdSession.recordingQoS.angleFilter,
                "distanceFilter" to session.caCrowdSession.recordingQoS.distanceFilter,
                "samplingRate" to session.caCrowdSession.recordingQoS.samplingRate,
                "zoneThresholdDistance" to session.caCrowdSession.recordingQoS.zoneThresholdDistance
            ),
            "zones" to  session.caCrowdSession.zones.map { zone ->
                mapOf(
                "outline" to (zone.outline ?: emptyList<Map<String, Double>>()),
                "exclusionZones" to (zone.exclusionZonesDecoded ?: emptyList<Any>()),
                "extremePoints" to mapOf(
                    "east" to (zone.extremePoints?.east ?: 0.0),
                    "west" to (zone.extremePoints?.west ?: 0.0),
                    "north" to (zone.extremePoints?.north ?: 0.0),
                    "south" to (zone.extremePoints?.south ?: 0.0)
                    )
                )
            },
            "userParticipation" to session.caCrowdSession.userParticipation,
            "uploadInterval" to session.caCrowdSession.uploadInterval,
        )
    }


    @Throws(JSONException::class)
    private fun setCrowdSensingEnabled(
        callbackContext: CallbackContext,
        args: JSONArray?
    ): Boolean {
        // Exactly two arguments are required, and only index 1 is read. For example, [x, false]
        // disables sensing, while [true] or three arguments produce the error.
        if (args != null && args.length() == 2) {
            if (args.getBoolean(1)) {
                crowdSensingManager?.enableCrowdSensing()
            } else {
                crowdSensingManager?.disableCrowdSensing()
                // Disabling crowd sensing also turns off the motion classifier through its
                // wrapper, with no callback passed.
                CAMotionClassifierWrapper.getInstance(cordovaPlugin).disableMotionClassifier(null)
            }
            // Reports success even when the manager is null and no change was made.
            callbackContext.success()
        } else {
            callbackContext.error("Could not set crowd sensing enabling flag. Missing argument.")
        }
        return true
    }

    private fun isCrowdSensingEnabled(callbackContext: CallbackContext): Boolean {
        // The null check turns a missing manager into an error instead of a false value, so the ?:
        // false fallback below never applies.
        if (this.crowdSensingManager != null) {
            callbackContext.sendPluginResult(
                PluginResult(
                    PluginResult.Status.OK,
                    this.crowdSensingManager?.isCrowdSensingEnabled ?: false
                )
            )
            return true
        } else {
            callbackContext.error("Could not read crowd sensing enabled flag. Missing CACrowdSensingManager instance.")
        }
        return true
    }

    /**
     * Runs the manager's cache clearing on the IO dispatcher, and does nothing when no manager is
     * set.
     */
    suspend fun clearLocalCache() = withContext(Dispatchers.IO) {
        crowdSensingManager?.clearLocalCache()
    }

    /**
     * The reset runs on the IO dispatcher. Clearing the field and the flag afterwards makes later
     * calls take their no-manager paths until initialiseCrowdSensing runs again.
     */
    suspend fun reset() = withContext(Dispatchers.IO) {
        crowdSensingManager?.reset()
        crowdSensingManager = null
        crowdSensingInitialised = false
    }
}
