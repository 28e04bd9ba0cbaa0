/*
 * Routes Cordova actions for motion classification to one CAMotionClassifier, held by a
 * process-wide singleton wrapper. canHandle checks the action names, and handle dispatches each
 * action to a private method that answers through its CallbackContext. Initialisation runs on the
 * IO dispatcher and stores the classifier and an initialised flag, which the other actions read.
 * Before initialisation, enable and disable still report success, and queries return false or
 * empty arrays. Event and tripleg queries build one map per item and convert the maps to JSON on
 * IO, then deliver the result on the main dispatcher, while a registered listener streams live
 * events through a kept callback.
 */
package de.bellevia.talvevan

import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.sfl.motionclassifier.CAMotionClassifier
import de.talvevan.caframework.sfl.motionclassifier.storage.CAClassificationEvent
import de.talvevan.caframework.sfl.motionclassifier.storage.CATransportationMode
import de.talvevan.caframework.sfl.motionclassifier.tripleg.CATripleg

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.apache.cordova.CallbackContext
import org.apache.cordova.PluginResult
import org.json.JSONArray
import org.json.JSONObject

/**
 * Instances come only from getInstance, because the constructor is private.
 */
class CAMotionClassifierWrapper private constructor(private val cordovaPlugin: CACordovaPlugin) {
    /**
     * Stays null until initialisation returns CAStatus.OK, and is null again after reset, so every
     * use goes through a safe call.
     */
    private var motionClassifier: CAMotionClassifier? = null
    /**
     * Set to true only together with a successful initialisation and cleared by reset.
     * isMotionClassifierInitialised reports it directly.
     */
    private var motionClassifierInitialised: Boolean = false


    /**
     * Each call to setupMotionClassifierEventListener replaces this value, so only the most recent
     * JavaScript listener receives live events.
     */
    private var motionClassifierEventEmitterCallbackContext: CallbackContext? = null
    /**
     * The payload always has "event", and it has "tripleg" only when a current tripleg exists.
     * keepCallback lets Cordova deliver further results on the same callback. While no context is
     * stored, the result is built and then dropped.
     */
    private val classificationListener: (CAClassificationEvent, CATripleg?) -> Unit = { classificationEvent: CAClassificationEvent, currentTripleg: CATripleg? ->
        val returnValueDictionary = mutableMapOf<String, Any?>()
        val classificationEventDictionary = mutableMapOf<String, Any?>()

        classificationEventDictionary["creationTime"] = classificationEvent.timestamp
        classificationEventDictionary["transportProbabilities"] = classificationEvent.probabilities
        classificationEventDictionary["transportModes"] = classificationEvent.transportationModes
        classificationEventDictionary["latitude"] = classificationEvent.location.latitude
        classificationEventDictionary["longitude"] = classificationEvent.location.longitude

        val currentTriplegDictionary = currentTripleg?.let {
            val currentTriplegDictionary = mutableMapOf<String, Any>()

            currentTriplegDictionary["transportModes"] = it.transportationModes
            currentTriplegDictionary["transportProbabilities"] = it.probabilities
            currentTriplegDictionary["creationTime"] = it.startTime
            currentTriplegDictionary["polyline"] = it.polyline
            // Here majorityMode is written to the outer payload next to "event", not inside the
            // tripleg map. This differs from getClassifiedTriplegs.
            it.majorityMode?.let { majorityMode ->
                returnValueDictionary["majorityMode"] = transportationModeToString(majorityMode)
            }

            currentTriplegDictionary
        }

        returnValueDictionary["event"] = classificationEventDictionary
        currentTriplegDictionary?.let {
            returnValueDictionary["tripleg"] = it
        }

        val jsonObject = JSONObject(returnValueDictionary.toMap())
        val result = PluginResult(PluginResult.Status.OK, jsonObject)
        result.keepCallback = true

        motionClassifierEventEmitterCallbackContext?.sendPluginResult(result)
    }

    /**
     * The accepted names match the branches in handle one for one.
     */
    fun canHandle(action: String): Boolean {
        return when (action) {
            "initialiseMotionClassifier",
            "isMotionClassifierInitialised",
            "enableMotionClassifier",
            "disableMotionClassifier",
            "isMotionClassifierEnabled",
            "setupMotionClassifierEventListener",
            "getClassificationEvents",
            "getClassifiedTriplegs" -> true
            else -> false
        }
    }

    /**
     * An action that reaches else returns true without sending any result to its callback.
     */
    fun handle(action: String, args: JSONArray?, callbackContext: CallbackContext): Boolean {
        when (action) {
            "initialiseMotionClassifier" -> return initialiseMotionClassifier(callbackContext)
            "isMotionClassifierInitialised" -> return isMotionClassifierInitialised(callbackContext)
            "enableMotionClassifier" -> return enableMotionClassifier(callbackContext)
            "disableMotionClassifier" -> return disableMotionClassifier(callbackContext)
            "isMotionClassifierEnabled" -> return isMotionClassifierEnabled(callbackContext)
            "setupMotionClassifierEventListener" -> return setupMotionClassifierEventListener(callbackContext)
            "getClassificationEvents" -> return getClassificationEvents(args, callbackContext)
            "getClassifiedTriplegs" -> return getClassifiedTriplegs(args, callbackContext)
            else -> return true
        }
    }

    private fun isMotionClassifierInitialised(callbackContext: CallbackContext): Boolean {
        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, motionClassifierInitialised))
        return true
    }

    private fun getClassificationEvents(args: JSONArray?, callbackContext: CallbackContext): Boolean {
        // The null check binds before the comparison, so null args count as zero. Exactly two
        // entries are required: the start and the end of the window in milliseconds.
        if (args?.length() ?: 0 != 2) {
            callbackContext.error("Error getting classification events. Arguments malformed.")
            return false
        }

        // The length check guarantees that args is non-null here. getLong throws JSONException
        // when an entry cannot be read as a number.
        val startMillis = args!!.getLong(0)
        val endMillis = args.getLong(1)

        // The method returns true at once, and the answer arrives later. If the classifier is
        // null, the query yields an empty list, so the caller gets an empty array rather than an
        // error.
        CoroutineScope(Dispatchers.IO).launch {
            val events = motionClassifier?.getEvents(startMillis, endMillis) ?: listOf()
            val returnValueDictionaries = events.map {
                val returnValueDictionary = mutableMapOf<String, Any?>()

                returnValueDictionary["creationTime"] = it.timestamp
                returnValueDictionary["transportProbabilities"] = it.probabilities
                returnValueDictionary["transportModes"] = it.transportationModes
                returnValueDictionary["latitude"] = it.location.latitude
                returnValueDictionary["longitude"] = it.location.longitude

                returnValueDictionary
            }

            // Each map becomes its own JSONObject, so the array keeps the order in which getEvents
            // returned the events.
            val json = JSONArray(returnValueDictionaries.map { JSONObject(it) })

            succeedOnMain(json, callbackContext)
        }

        return true
    }

    private fun getClassifiedTriplegs(args: JSONArray?, callbackContext: CallbackContext): Boolean {
        if (args?.length() ?: 0 != 2) {
            callbackContext.error("Error getting classifier triplegs. Arguments malformed.")
            return false
        }

        // The same two-element rule as in getClassificationEvents applies: index 0 is the start
        // and index 1 is the end, in milliseconds.
        val startMillis = args!!.getLong(0)
        val endMillis = args.getLong(1)

        CoroutineScope(Dispatchers.IO).launch {
            // Each object has the same keys as the live tripleg payload. The difference is that
            // majorityMode, when present, sits inside the object itself.
            val triplegs = motionClassifier?.getTriplegs(startMillis, endMillis) ?: listOf()
            val returnValueDictionaries = triplegs.map {
                val returnValueDictionary = mutableMapOf<String, Any?>()

                returnValueDictionary["transportModes"] = it.transportationModes
                returnValueDictionary["transportProbabilities"] = it.probabilities
                returnValueDictionary["creationTime"] = it.startTime
                returnValueDictionary["polyline"] = it.polyline
                it.majorityMode?.let { majorityMode ->
                    returnValueDictionary["majorityMode"] = transportationModeToString(majorityMode)
                }

                returnValueDictionary
            }

            val json = JSONArray(returnValueDictionaries.map { JSONObject(it) })

            succeedOnMain(json, callbackContext)
        }

        return true
    }

    /**
     * The when has no else branch, so a new CATransportationMode constant causes a compile error
     * until it gets a string here.
     */
    private fun transportationModeToString(transportationMode: CATransportationMode): String {
        return when (transportationMode) {
            CATransportationMode.CAR -> return "car"
            CATransportationMode.BIKE -> return "bike"
            CATransportationMode.ONFOOT -> return "onFoot"
            CATransportationMode.TRAIN -> return "train"
            CATransportationMode.BUS -> return "bus"
            CATransportationMode.TRAM -> return "tram"
            CATransportationMode.FERRY -> return "ferry"
            CATransportationMode.SUBWAY -> return "subway"
            CATransportationMode.SCOOTER -> return "scooter"
        }
    }

    private fun isMotionClassifierEnabled(callbackContext: CallbackContext): Boolean {
        // Reports false both when the classifier is disabled and when it was never initialised.
        callbackContext.sendPluginResult(PluginResult(PluginResult.Status.OK, motionClassifier?.isEnabled() ?: false))
        return true
    }

    /**
     * Public and null-tolerant, so Kotlin code can disable the classifier without a JavaScript
     * callback. Success is reported even when there is no classifier.
     */
    fun disableMotionClassifier(callbackContext: CallbackContext?): Boolean {
        motionClassifier?.disable()
        callbackContext?.success()
        return true
    }

    private fun enableMotionClassifier(callbackContext: CallbackContext): Boolean {
        motionClassifier?.enable()
        callbackContext.success()
        return true
    }

    /**
     * Success is sent whatever the status is, so the caller learns the outcome only by calling
     * isMotionClassifierInitialised afterwards.
     */
    private fun initialiseMotionClassifier(callbackContext: CallbackContext): Boolean {
        CoroutineScope(Dispatchers.IO).launch {
            val context = cordovaPlugin.cordova.activity.applicationContext
            val status = CAMotionClassifier.initialize(context)
            if (status == CAStatus.OK) {
                motionClassifier = CAMotionClassifier.instance
                motionClassifierInitialised = true
            }

            succeedOnMain(callbackContext = callbackContext)
        }
        return true
    }

    private fun setupMotionClassifierEventListener(callbackContext: CallbackContext): Boolean {
        // If the classifier is still null, no listener is attached, yet the context is stored
        // anyway. No result is sent now, so the JavaScript callback stays open waiting for events.
        motionClassifier?.classificationEventListener = classificationListener

        motionClassifierEventEmitterCallbackContext = callbackContext

        return true
    }

    /**
     * With data null, success is sent without a payload, as initialiseMotionClassifier relies on.
     */
    private fun succeedOnMain(data: JSONArray? = null, callbackContext: CallbackContext) = CoroutineScope(Dispatchers.Main).launch {
        data?.let { callbackContext.success(it) } ?: run { callbackContext.success() }
    }

    /**
     * Unlike reset, this keeps the classifier instance and the initialised flag.
     */
    suspend fun clearLocalCache() = withContext(Dispatchers.IO) {
        motionClassifier?.wipeUserData()
    }

    /**
     * Data is cleared through the held instance before release. The reference and the initialised
     * flag are then dropped, so later calls become no-ops or empty results.
     */
    suspend fun reset() = withContext(Dispatchers.IO) {
        motionClassifier?.clearAllData()
        // Releasing after clearAllData means the data is cleared through an instance that is still
        // live.
        CAMotionClassifier.release()
        motionClassifier = null
        motionClassifierInitialised = false
    }

    companion object {
        @Volatile
        private var instance: CAMotionClassifierWrapper? = null

        fun getInstance(cordovaPlugin: CACordovaPlugin): CAMotionClassifierWrapper {
            // Double-checked locking, with the @Volatile field, creates at most one wrapper. The
            // plugin passed on the first call is kept, and arguments on later calls are ignored.
            return instance ?: synchronized(this) {
                instance ?: CAMotionClassifierWrapper(cordovaPlugin).also { instance = it }
            }
        }
    }
}
