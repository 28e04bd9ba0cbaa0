/*
 * Buffers recorded locations and drives periodic crowd-sensing uploads, with exponential back-off
 * on failures. queueLocation turns an Android Location into a CALocation, adds it to the in-memory
 * locationBuffer under a lock and persists it on the coroutine scope. scheduleUpload and
 * scheduleBufferedUpload replace a single uploadJob that runs a request object after a delay. The
 * result listener adjusts the failure count and mCurrentUploadInterval, stores the last upload
 * time and clears stored locations on success, then reschedules. setCAAdministrativeData has to
 * run before any failed response, because increaseFailuresCounter reads that data with !!; its
 * first call also seeds the interval and starts the first upload.
 */
package de.talvevan.caframework.sfl.crowd

import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.CAManagerInterface
import de.talvevan.caframework.administrativemanager.CAAdministrativeData
import de.talvevan.caframework.gpl.authenticationmanager.CAAuthenticationManagerImpl
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.OnCARequestResultListener
import de.talvevan.caframework.sfl.crowd.data.CACrowdSensingData
import de.talvevan.caframework.sfl.crowd.data.CACrowdSensingUpload
import de.talvevan.caframework.sfl.crowd.data.CADataPacketType
import de.talvevan.caframework.sfl.crowd.recording.CARecordingSessionHandler
import de.talvevan.caframework.storage.locations.CALocation
import de.talvevan.caframework.storage.locations.CALocationRecordStorage
import de.talvevan.caframework.utils.FileLoggerUtils
import java.util.UUID
import kotlin.ranges.random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * The scope defaults to the IO dispatcher and core defaults to CAManager.instance, so passing
 * other values lets the handler run apart from the global manager.
 */
internal class CACrowdSFLUploadHandler(
    context: Context,
    val mCrowdLibrary: CACrowdSensingManagerImpl,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO),
    val core: CAManagerInterface? = CAManager.instance,
    val locationStorage: CALocationRecordStorage = CALocationRecordStorage.create(context),
) {

    companion object {
        /**
         * Key under which the last upload time is read and written through the authentication
         * manager's serializable-object store.
         */
        private const val KEY_LAST_UPLOAD_TIME = "KEY_LAST_UPLOAD_TIME"
    }

    var mAdministrativeData: CAAdministrativeData? = null
    /**
     * Used as milliseconds: postDelayed takes it as a delay. It stays 0 until
     * setCAAdministrativeData or registerUpdateInterval sets it, and back-off later halves or
     * doubles it.
     */
    private    var mCurrentUploadInterval = 0L
    private    var mFailuresCounter: Int = 0
    private    var mLastLocation: CALocation? = null
    /**
     * Written to storage under KEY_LAST_UPLOAD_TIME on a successful response and then reset to
     * null.
     */
    var mLastUploadTime: Double? = null
    /**
     * Maps a session id to its requested update interval; getDefaultUploadInterval takes the
     * smallest one below the admin default.
     */
    private    var mUpdatesInterval: HashMap<String, Long>? = null
    /**
     * -1 marks STREAM mode, and uploadBufferedData refuses to upload while it holds that value.
     */
    var mBufferInterval = 0L
    lateinit var currentUploadMode: CACrowdSensingManager.UploadMode
    private var uploadJob: Job? = null


    ///////////
    // Location storage
    ///////////////////
    val locationBufferUpdateLock = Any()
    /**
     * Must only be touched while holding locationBufferUpdateLock, since queueLocation can be
     * called from other threads than the upload coroutines.
     */
    val locationBuffer = mutableListOf<CALocation>()

    init {
        // The starting mode comes from the library and the buffer interval from stored
        // preferences; setUploadMode can change both later.
        currentUploadMode = mCrowdLibrary.uploadMode
        mBufferInterval = CrowdPreferences.getBufferInterval(mCrowdLibrary.context)
    }

    val mUploadRequestResultListener =
        OnCARequestResultListener { request, response ->
            Timber.d("UH: onRequestResultReady(): received upload response")
            // A null response changes neither the failure count nor the interval; only the
            // rescheduling at the end applies.
            if (response != null) {
                if (response.hasException()) {
                    Timber.w("UH: onRequestResultReady(): increasing failures counter")
                    mCrowdLibrary.notifyLibraryListener(
                        CACrowdSFLListenerHandler { caCrowdSensingManagerListener -> caCrowdSensingManagerListener.onCACrowdUploadFailed() })

                    // The counter and interval are raised before scheduleBufferedUpload reads
                    // getUploadInterval, so the retry already uses the backed-off delay.
                    increaseFailuresCounter()
                    if (currentUploadMode == CACrowdSensingManager.UploadMode.BUFFER) {
                        scheduleBufferedUpload(getUploadInterval())
                    }
                    mCrowdLibrary.notifyStateChange()
                } else {
                    Timber.v("UH: onRequestResultReady()")
                    // A single success shrinks the interval at once, even after a long run of
                    // failures.
                    decreaseFailureCounter()


                    (CAManager.authenticationManager as CAAuthenticationManagerImpl?)?.let {
                        it.setSerializableObject(
                            mCrowdLibrary, KEY_LAST_UPLOAD_TIME, mLastUploadTime)
                    }
                    // Cleared only after it has been persisted, so the stored value keeps the time
                    // of this upload.
                    mLastUploadTime = null
                    mCrowdLibrary.notifyLibraryListener(
                        CACrowdSFLListenerHandler { caCrowdSensingManagerListener -> caCrowdSensingManagerListener.onCACrowdUploadSuccess() })
                    try {
                        // Logging the upload to file is optional; if customData is not a
                        // CACrowdSensingUpload, the exception is caught and logged, and clearing
                        // locations still runs.
                        val upload = request.customData as CACrowdSensingUpload
                        if (mCrowdLibrary.isLoggingSessionToFile) {
                            FileLoggerUtils.serializeUploadSessionsDataToFile(
                                mCrowdLibrary,
                                "Upload: ${upload.uploadTime}",
                                upload
                            )
                        }
                    } catch (e: Exception) {
                        Timber.e(e)
                    }

                    // clear persisted locations
                    scope.launch {
                        // Without a local tag there is no set of stored locations to clear.
                        if (core?.localTAG == null) return@launch
                        ClearLocationsForTag(this@CACrowdSFLUploadHandler)()
                    }
                }
            } else {
                if (currentUploadMode == CACrowdSensingManager.UploadMode.BUFFER) {
                    scheduleBufferedUpload(getUploadInterval())
                }
            }
            // STREAM mode reschedules after every response, whatever its outcome; BUFFER mode
            // reschedules only on failure or a null response.
            if (currentUploadMode == CACrowdSensingManager.UploadMode.STREAM) {
                scheduleUpload(getUploadInterval())
            }
        }


    private fun cancelUpload() {
        uploadJob?.cancel()
    }

    private fun decreaseFailureCounter() {
        // Sets the count straight to zero rather than lowering it by one. The interval is then
        // halved, but never below the default: from 120000 with default 30000, halving gives 60000
        // (SPEEDUP); from 60000 it gives 30000, which is not above the default, so NORMAL is
        // reported.
        mFailuresCounter = 0
        val DEFAULT_INTERVAL = getDefaultUploadInterval()
        val candidateInterval = (mCurrentUploadInterval / 2)
        if (candidateInterval <= DEFAULT_INTERVAL) {
            mCurrentUploadInterval = DEFAULT_INTERVAL
            mCrowdLibrary.notifyLibraryListener(CACrowdSFLListenerHandler { caCrowdSensingManagerListener ->
                caCrowdSensingManagerListener.onCACrowdExponentialBackoffAction(
                    CACrowdExponentialBackoffAction.NORMAL)
            })
        } else {
            mCurrentUploadInterval = candidateInterval
            mCrowdLibrary.notifyLibraryListener(CACrowdSFLListenerHandler { caCrowdSensingManagerListener ->
                caCrowdSensingManagerListener.onCACrowdExponentialBackoffAction(
                    CACrowdExponentialBackoffAction.SPEEDUP)
            })
        }
        Timber.w("UH: decreaseFailureCounter(): interval[%d]", mCurrentUploadInterval)
    }


    private fun getDefaultUploadInterval(): Long {
        // Starts from the admin upload interval, or 30000 when there is none, and lowers it to any
        // smaller session interval. With default 30000 and sessions {a: 10000, b: 20000}, the
        // result is 10000 and session a is logged; intervals at or above the default are ignored.
        val DEFAULT_INTERVAL =
            mAdministrativeData?.crowdSensingData?.crowdUploadInterval?.toLong() ?: 30000L
        var updatesInterval: Long = DEFAULT_INTERVAL
        var session: String? = null
        if (mUpdatesInterval != null) {
            for ((key, value) in mUpdatesInterval!!) {
                if (updatesInterval > value) {
                    updatesInterval = value
                    session = key
                }
            }
        }
        session?.let {
            Timber.d("UH: getDefaultUploadInterval(): interval[%d], session[%s]", updatesInterval, it)
        } ?: run {
            Timber.d("UH: getDefaultUploadInterval(): interval[%d]", updatesInterval)
        }
        return updatesInterval
    }

    /**
     * Haversine great-circle distance in metres on a sphere of radius 6378100 m; latitude and
     * longitude deltas are in degrees and are converted to radians.
     */
    private fun haversineDistance(origin: CALocation, destination: CALocation): Double {
        val sinLatitude: Double =
            Math.sin(Math.toRadians(destination.latitude - origin.latitude) / 2)
        val sinLongitude: Double =
            Math.sin(Math.toRadians(destination.longitude - origin.longitude) / 2)
        val a: Double = (Math.pow(sinLatitude, 2.0)
                + Math.pow(sinLongitude, 2.0) * Math.cos(Math.toRadians(origin.latitude)) * Math.cos(
            Math.toRadians(destination.latitude)))
        return 6378100 * 2 * Math.asin(Math.sqrt(a))
    }

    /**
     * The counter rises on every failure, but back-off starts only once it exceeds the admin
     * maximum. With a maximum of 3, the 4th consecutive failure doubles the interval, each later
     * failure doubles it again, and it is capped at maxCrowdUploadInterval (LIMIT).
     */
    private fun increaseFailuresCounter() {
        mFailuresCounter++
        Timber.w("UH: increaseFailuresCounter(): failuresCounter[%d]", mFailuresCounter)
        // Throws if administrative data has not been set yet; the listener calls this on any
        // failed response.
        val MAX_COUNTER = mAdministrativeData!!.crowdSensingData.maxFailedCrowdUploadRequests.toLong()
        val MAX_INTERVAL = mAdministrativeData!!.crowdSensingData.maxCrowdUploadInterval.toLong()
        if (mFailuresCounter > MAX_COUNTER) {
            Timber.w("UH: increaseFailuresCounter(): failuresCounter[%d > %d], triggering back-off",
                mFailuresCounter,
                MAX_COUNTER)
            val candidateInterval = (mCurrentUploadInterval * 2)
            if (candidateInterval > MAX_INTERVAL) {
                mCurrentUploadInterval = MAX_INTERVAL
                mCrowdLibrary.notifyLibraryListener(
                    CACrowdSFLListenerHandler { caCrowdSensingManagerListener ->
                        caCrowdSensingManagerListener.onCACrowdExponentialBackoffAction(
                            CACrowdExponentialBackoffAction.LIMIT)
                    })
            } else {
                mCurrentUploadInterval = candidateInterval
                mCrowdLibrary.notifyLibraryListener(CACrowdSFLListenerHandler { caCrowdSensingManagerListener ->
                    caCrowdSensingManagerListener.onCACrowdExponentialBackoffAction(
                        CACrowdExponentialBackoffAction.SLOWDOWN)
                })
            }
        }
        Timber.w("UH: increaseFailuresCounter(): interval[%d]", mCurrentUploadInterval)
    }

    suspend fun incrementSentLocationsStatistic(localTag: String){
        // Adds the number of locations currently stored under the crowdSensing key for this tag,
        // read after the save in queueLocation.
        val count = locationStorage.getAllLocations("crowdSensing", localTag).size
        core?.storageManager?.incrementCrowdLocationFixesSentOut(count)
    }

    internal fun encodeSensingData(location: CALocation): CACrowdSensingData {
        // Distance is measured from the previously encoded location, and 0 for the first one.
        // Because mLastLocation is updated on every call, the order of encoding decides each
        // distance.
        val distance = mLastLocation?.let { haversineDistance(it, location) } ?: 0.0
        mLastLocation = location

        val data = CACrowdSensingData()
        // Milliseconds to seconds as a fraction: 1500 ms becomes 1.5.
        data.creationTime = (location.creationTime / 1000.0)
        data.device = "android"
        data.heading = location.heading.toInt()
        data.latitude = location.latitude
        data.longitude = location.longitude
        data.precision = location.precision.toDouble()
        data.speed = location.speed
        data.type = CADataPacketType.LOCATION
        data.sessionId = location.sessionId
        data.distance = distance
        data.uuid = UUID.randomUUID().toString()
        // joinToString uses its default ", " separator, so modes and probabilities are sent as
        // comma-separated strings in matching order.
        data.transportModes = location.motionClassificationModes.joinToString()
        data.transportProbabilities = location.motionClassificationProbabilities.joinToString()
        return data
    }

    fun getTimeOfLastUpload(): Double? {
        return (CAManager.authenticationManager as CAAuthenticationManagerImpl?)?.let {
            it.getSerializableObject(
                mCrowdLibrary,
                KEY_LAST_UPLOAD_TIME,
                Double::class.java)
        }
    }

    fun getUploadInterval(): Long {
        return mCurrentUploadInterval
    }

    /**
     * A missing session handler or location is dropped silently; only a missing local tag is
     * logged as an error.
     */
    fun queueLocation(location: Location?, sessionHandler: CARecordingSessionHandler?) {
        val key = "crowdSensing"
        if(sessionHandler==null) {
            return
        }
        Timber.v("UH: queueLocation(): location[%s]", location)
         if(location==null) {
             return
         }
        val localTag = core?.localTAG
        if (localTag==null){
            Timber.e("Cannot store location. Missing local tag.")
            return
        }

        // Fields the fix does not report (speed, accuracy, bearing) are stored as 0 rather than
        // left out.
        val loc = CALocation(
            creationTime = location.time,
            key = key,
            speed = if(location.hasSpeed()) location.speed else 0F,
            longitude = location.longitude,
            latitude = location.latitude,
            precision = if(location.hasAccuracy()) location.accuracy else 0F,
            heading = if(location.hasBearing())location.bearing else 0F,
            localTag = localTag,
            sessionId = sessionHandler.session.id
        )
        // update motion activity if available
        val mode = this.mCrowdLibrary.classificationEventRegistry?.get()
        if (mode != null){
            val activityClassificationSet = sessionHandler.sensingMode == "mobility"
            // The classification is attached only in a "mobility" session and only if it is under
            // 50 s old: one from 40 s ago is used, one from 60 s ago is ignored.
            val activityClassificationIsRecent = System.currentTimeMillis() - mode.timestamp < 50_000
            if (activityClassificationSet && activityClassificationIsRecent) {
                loc.motionClassificationModes = mode.mode
                loc.motionClassificationProbabilities = mode.probability
            }
        }
        // add to internal buffer
        synchronized(locationBufferUpdateLock) {
            Timber.v("Adding location to buffer. Current buffer size: %d", locationBuffer.size)
            locationBuffer.add(loc)
        }

        // store in db
        scope.launch {
            // NonCancellable lets the save and the statistic update finish even if the scope is
            // cancelled. The save comes first, so the count includes the new location.
            withContext(NonCancellable) {
                // add to db
                SaveLocationAndPrune(this@CACrowdSFLUploadHandler, loc, localTag)()
                // update statistics
                incrementSentLocationsStatistic(localTag)
            }
        }
    }

    fun registerUpdateInterval(sessionId: String?, frequency: Long?) {
        if (sessionId == null || frequency == null) {
            return
        }

        if (mUpdatesInterval == null) {
            mUpdatesInterval = HashMap()
        }

        // A repeated session id overwrites its earlier frequency.
        mUpdatesInterval!![sessionId] = frequency
        val DEFAULT_INTERVAL =
            mAdministrativeData?.crowdSensingData?.crowdUploadInterval ?: 30000
        // Only a frequency below the admin default recomputes the interval and restarts the
        // schedule; a slower one is stored but leaves the current timing alone.
        if (DEFAULT_INTERVAL > frequency) {
            mCurrentUploadInterval = getDefaultUploadInterval()
            scheduleUpload(mCurrentUploadInterval)
        }
    }



    fun scheduleBufferedUpload(delay: Long) {
        // Cancelling first keeps at most one pending upload job, so a new schedule always replaces
        // the old one.
        cancelUpload()
        uploadJob = scope.launch {
            BufferedUploadRequest(delay, this@CACrowdSFLUploadHandler)()
        }
    }

    fun scheduleUpload(delay: Long) {
        Timber.v("Scheduling upload. Delay: $delay")
        cancelUpload()
        uploadJob = scope.launch {
            ScheduledUploadRequest(delay, this@CACrowdSFLUploadHandler)()
        }
    }

    fun setCAAdministrativeData(administrativeData: CAAdministrativeData) {
        Timber.d("UH: setCAAdministrativeData()")
        val old = mAdministrativeData
        mAdministrativeData = administrativeData
        // Only the first administrative data seeds the interval and starts uploads; later calls
        // just replace the data that back-off reads.
        if (old == null) {
            // The first upload is posted on the main looper after a random delay in 0..interval;
            // with 30000 it fires anywhere from 0 to 30000 ms later.
            mCurrentUploadInterval = mAdministrativeData?.crowdSensingData?.crowdUploadInterval ?.toLong() ?: 30000
            // start with a random delay within the upload interval
            Handler(Looper.getMainLooper()).postDelayed(
                { scheduleUpload(mCurrentUploadInterval) },
                (0..mCurrentUploadInterval).random())
        }
    }

    fun setUploadMode(mode: CACrowdSensingManager.UploadMode?, bufferInterval: Long) {
        if (mode == null) {
            Timber.e("Unknown upload mode selected: $mode")
            return
        }
        when (mode) {
            CACrowdSensingManager.UploadMode.STREAM -> {
                // STREAM ignores the given bufferInterval and stores -1.
                mBufferInterval = -1L
                currentUploadMode = mode
            }
            CACrowdSensingManager.UploadMode.BUFFER -> {
                currentUploadMode = mode
                mBufferInterval = bufferInterval
            }
            else -> {
                Timber.e("Unknown upload mode selected: $mode")
            }
        }
    }

    /**
     * Counts persisted locations, not the in-memory buffer, and returns 0 when there is no local
     * tag.
     */
    suspend fun sizeOfBufferQueue(): Int {
        val tag = core?.localTAG
        if (tag!=null) {
            return locationStorage.getAllLocations("crowdSensing", tag).size
        }
        return 0
    }

    fun unregisterUpdateInterval(sessionId: String?) {
        if (sessionId == null) {
            return
        }
        // Only removes the entry; mCurrentUploadInterval keeps its value until
        // registerUpdateInterval or a successful upload recomputes it.
        mUpdatesInterval?.remove(sessionId)
    }

    /**
     * Starts an immediate buffered upload, with zero delay replacing any pending job, but only in
     * BUFFER mode with a buffer interval other than -1.
     */
    fun uploadBufferedData() {
        if (currentUploadMode == CACrowdSensingManager.UploadMode.BUFFER) {
            if (mBufferInterval > -1L){
                scheduleBufferedUpload(0L)
            }else{
                Timber.d("Upload aborted, current bufferInterval %d, ", mBufferInterval)
            }
        }else{
            Timber.d("Upload aborted, current Mode %s, ", currentUploadMode)
        }
    }

}
