/*
 * Runs the crowd sensing library once initialize has built and started it. start registers for the
 * schedule data type. Every new schedule then goes through updateSchedule, which matches the
 * handler list to the sessions by id. Handlers report back through SessionStateListener: locations
 * go to the upload handler, session starts and ends add and drop that session's upload interval,
 * and location sensing states are merged into one state for the sensor manager. release undoes
 * start and clears the static instance.
 */
package de.talvevan.caframework.sfl.crowd

import android.content.Context
import android.location.Location
import de.talvevan.caframework.CAManagerInterface
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.OnDataTypeListener
import de.talvevan.caframework.administrativemanager.CAAdministrativeData
import de.talvevan.caframework.gpl.sensormanager.ClassificationRegistry
import de.talvevan.caframework.motionClassifierController.CAMotionClassificationState
import de.talvevan.caframework.sensing.LocationSensingState
import de.talvevan.caframework.sfl.crowd.data.CACrowdScheduleDataType
import de.talvevan.caframework.sfl.crowd.data.CAScheduledCrowdSession
import de.talvevan.caframework.sfl.crowd.recording.CARecordingSessionHandler
import de.talvevan.caframework.sfl.crowd.recording.SessionStateListener
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Keeps one CARecordingSessionHandler per session of the "schedule" data, hands the locations they
 * record to the upload handler and tells the listeners about schedule and session events.
 */
internal class CACrowdSensingManagerImpl(
    val context: Context,
    val core: CAManagerInterface,
    val isLoggingSessionToFile: Boolean = false,
    private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
) : CACrowdSensingManager(), SessionStateListener {

    /**
     * The list is copy-on-write, so a notification iterates a snapshot and a listener may register
     * or unregister during a callback.
     */
    val mLibraryListeners = CopyOnWriteArrayList<OnCACrowdSFLListener>()
    var uploadHandler: CACrowdSFLUploadHandler? = null
    var mAdministrativeData: CAAdministrativeData? = null
    /**
     * Also copy-on-write, so updateSchedule can remove handlers while the getters read the list
     * from another thread.
     */
    internal val sessionHandlers = CopyOnWriteArrayList<CARecordingSessionHandler>()
    private val scheduleDataType = CACrowdScheduleDataType()
    /**
     * Runs updateSchedule(true) each time the connection manager reports new schedule data, once
     * start has registered it.
     */
    private val scheduleDataListener = OnDataTypeListener { updateSchedule(true) }
    private var initialized = false

    @Volatile
    override var isCrowdSensingEnabled: Boolean = false
        private set

    /**
     * Read from preferences on every access. valueOf throws IllegalArgumentException unless the
     * stored text is exactly STREAM or BUFFER, which is the form initialize writes through
     * toString.
     */
    val uploadMode: UploadMode
        get() = UploadMode.valueOf(CrowdPreferences.getUploadMode(context))

    val classificationEventRegistry: ClassificationRegistry?
        get() = core.classificationRegistry

    /**
     * Handlers without a scheduledSession are left out of both lists.
     */
    override val activeRecordingSessions: List<CAScheduledCrowdSession>
        get() = sessionHandlers.filter { it.isActive() }.mapNotNull { it.scheduledSession }

    override val allScheduledRecordingSessions: List<CAScheduledCrowdSession>
        get() = sessionHandlers.mapNotNull { it.scheduledSession }

    /**
     * Registers the schedule data type with the connection manager, sets up the upload handler and
     * builds the sessions of the schedule data already stored.
     */
    fun start() {
        mAdministrativeData = core.administrativeData
        // The upload handler is built before the data listener is registered and before
        // updateSchedule runs, so neither finds it null. The first update passes false, so data
        // already stored does not fire onNewCrowdScheduleData.
        uploadHandler = CACrowdSFLUploadHandler(context, this).apply {
            setUploadMode(uploadMode, CrowdPreferences.getBufferInterval(context))
            mAdministrativeData?.let { setCAAdministrativeData(it) }
        }
        core.connectionManager.registerDataTypeListener(scheduleDataType, scheduleDataListener)
        initialized = true
        updateSchedule(false)
    }

    /**
     * Updates the handlers to the sessions of the stored schedule data: new sessions get a handler,
     * changed ones are updated, and sessions no longer scheduled are terminated.
     */
    @Synchronized
    private fun updateSchedule(notify: Boolean) {
        // Synchronized, so the listener's call and the call from start never reconcile at the same
        // time. Null data or a null session list gives no sessions, which terminates every
        // handler. Example: with handlers for sessions 1 and 2 and new data holding a changed 2
        // and a new 3, handler 1 is terminated and removed, 2 is updated, and 3 gets a new
        // handler.
        val data = core.connectionManager.getData(scheduleDataType)
        val sessions = CACrowdScheduleDataType.getCACrowdScheduleData(data)?.sessions.orEmpty()
        Timber.d("updateSchedule(): sessions[%d]", sessions.size)
        // Null administrative data keeps the last copy; a new copy is also passed on to the upload
        // handler.
        core.administrativeData?.let {
            mAdministrativeData = it
            uploadHandler?.setCAAdministrativeData(it)
        }
        // Removal works on a filtered copy, and the dropped session's upload interval is
        // unregistered together with its handler.
        sessionHandlers.filter { handler -> sessions.none { it.id == handler.session.id } }.forEach {
            it.terminateSession()
            uploadHandler?.unregisterUpdateInterval(it.session.id)
            sessionHandlers.remove(it)
        }
        for (session in sessions) {
            val handler = sessionHandlers.find { it.session.id == session.id }
            if (handler == null) {
                sessionHandlers.add(CARecordingSessionHandler(core, this, session, this))
            } else if (handler.session != session) {
                // != compares with equals, so only a session whose data differs reaches
                // updateSession.
                handler.updateSession(session)
            }
        }
        if (notify) {
            notifyLibraryListener { it.onNewCrowdScheduleData() }
        }
    }

    override fun registerOnCACrowdSFLListener(listener: OnCACrowdSFLListener) {
        // addIfAbsent ignores a listener that is already registered, so it hears each event once.
        mLibraryListeners.addIfAbsent(listener)
    }

    override fun unregisterOnCACrowdSFLListener(listener: OnCACrowdSFLListener) {
        mLibraryListeners.remove(listener)
    }

    fun notifyLibraryListener(handler: CACrowdSFLListenerHandler) {
        // Listeners run one after another on the caller's thread.
        mLibraryListeners.forEach { handler.run(it) }
    }

    /** Tells the listeners the time of the last upload and the number of locations waiting. */
    fun notifyStateChange() {
        // Launched on scope, which is Dispatchers.IO unless another scope is passed in, so the
        // caller does not wait for the buffer count.
        scope.launch {
            mLibraryListeners.forEach { NotifyBufferSizeLambda(it, this@CACrowdSensingManagerImpl)() }
        }
    }

    fun getTimeOfLastUpload(): Double? = uploadHandler?.getTimeOfLastUpload()

    suspend fun sizeOfBufferQueue(): Int = uploadHandler?.sizeOfBufferQueue() ?: 0

    override fun enableCrowdSensing() {
        // The flag is set before the handlers are checked, so a handler that reads it while
        // validating sees the new value.
        isCrowdSensingEnabled = true
        sessionHandlers.forEach { it.validateSessionState() }
    }

    override fun disableCrowdSensing() {
        isCrowdSensingEnabled = false
        // Terminated handlers stay in the list, so enableCrowdSensing can bring them back through
        // validateSessionState.
        sessionHandlers.forEach { it.terminateSession() }
    }

    /**
     * The crowd sensing state of the sensor manager is the most active state among the sessions
     * and the one just reported (a session reports while it is being built, too).
     */
    fun updateLocationSensingState(state: LocationSensingState) {
        // The reported state is appended so it counts even when its handler is not in the list
        // yet. Example: handlers at INACTIVE and PASSIVE plus a reported ACTIVE give ACTIVE, and
        // all INACTIVE gives INACTIVE.
        val states = sessionHandlers.map { it.locationSensingState } + state
        val combined = when {
            LocationSensingState.ACTIVE in states -> LocationSensingState.ACTIVE
            LocationSensingState.PASSIVE in states -> LocationSensingState.PASSIVE
            else -> LocationSensingState.INACTIVE
        }
        core.sensorManager.onStateChanged(combined, this)
    }

    override fun onLocationReady(location: Location, handler: CARecordingSessionHandler) {
        uploadHandler?.queueLocation(location, handler)
    }

    override fun onSessionStarted(controller: CARecordingSessionHandler) {
        // Each running session gets its own upload interval keyed by its id; onSessionFinished and
        // the removal in updateSchedule take it away again.
        uploadHandler?.registerUpdateInterval(controller.session.id, controller.session.uploadInterval)
        notifyLibraryListener { it.onCARecordingSessionBegan(controller.scheduledSession) }
    }

    override fun onSessionFinished(controller: CARecordingSessionHandler) {
        uploadHandler?.unregisterUpdateInterval(controller.session.id)
    }

    override fun sendControllerUpdate(controller: CARecordingSessionHandler) {
        core.motionClassificationController.update(controller.session.id, CAMotionClassificationState.ACTIVE)
    }

    override suspend fun clearLocalCache() {
        // Nothing is cleared when start has not run. The in-memory buffer is filtered while
        // holding locationBufferUpdateLock. Then the stored rows with the same tag are deleted,
        // and listeners hear the new counts.
        val handler = uploadHandler ?: return
        val localTag = core.localTAG
        synchronized(handler.locationBufferUpdateLock) {
            handler.locationBuffer.removeAll { it.localTag == localTag }
        }
        handler.locationStorage.deleteLocations("crowdSensing", localTag)
        notifyStateChange()
    }

    override suspend fun reset() {
        // State is cleared while the library is still attached; release detaches it afterwards.
        ClearCrowdSensingStateLambda(this)()
        release()
    }

    override fun isInitialized(): CAStatus = if (initialized) CAStatus.OK else CAStatus.NOT_INITIALIZED

    /** Stops all sessions, unregisters the schedule data type and detaches from the framework. */
    override fun release() {
        core.connectionManager.unregisterDataTypeListener(scheduleDataType, scheduleDataListener)
        sessionHandlers.forEach { it.terminateSession() }
        sessionHandlers.clear()
        initialized = false
        core.detachSFL(this)
        // Identity check: a newer manager already stored in instance is left in place.
        if (instance === this) instance = null
    }
}
