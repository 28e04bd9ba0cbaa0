/*
 * Serves data types from a local store, queues outgoing server requests, and drives background
 * updates for the framework, all behind one connection manager object. initialize() builds the two
 * request queues, seeds the local store from the initial content, reads the administrative update
 * data from it, and then starts an update handler and a push-token handler. Until initialize()
 * succeeds, most getters return null, 0.0 or fallback values. release() drops all of this state
 * again. Library listeners are held weakly under one lock, and they are pruned whenever the list
 * is walked.
 */
package de.talvevan.caframework.gpl.connectionmanager

import android.content.Context
import android.net.Uri
import androidx.lifecycle.Observer
import androidx.work.Constraints
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import de.talvevan.caframework.CAConnectivity
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.CAManagerConfig
import de.talvevan.caframework.CAManagerInterface
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.DataType
import de.talvevan.caframework.LibraryInterface
import de.talvevan.caframework.LibraryType
import de.talvevan.caframework.OnDataTypeListener
import de.talvevan.caframework.administrativemanager.CAAdministrativeDataType
import de.talvevan.caframework.administrativemanager.CAUpdateData
import de.talvevan.caframework.fcm.CAVerificationPayload
import de.talvevan.caframework.fcm.CAVerificationRequest
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CACustomRequestHandlerAsync
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CARequest
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CAResponse
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.OnCARequestResultListener
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.requestStorage.PostRequestStorage
import de.talvevan.caframework.gpl.connectionmanager.worker.WipeUserDataWorker
import de.talvevan.caframework.utils.CASystemUtils
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber
import java.lang.ref.WeakReference
import java.util.Date

class CAConnectionManagerImpl internal constructor(private val appContext: Context, var caManager: CAManagerInterface) :
    CAConnectionManager() {
    /**
     * Both request handlers are built in initialize() from the same server connection config; they
     * are null before that and after releaseObjects().
     */
    private var mCAExternalRequestsHandler: CACustomRequestHandlerAsync? = null
    private var mCAInternalRequestsHandler: CACustomRequestHandlerAsync? = null
    private var mGCMHandler: CAConnectionManagerGCMHandler? = null
    private var mIsInitialized = false
    private var mLocalStorage: CALocalStorage? = null
    /**
     * Assigned in the init block and never cleared by releaseObjects(), so stored post requests
     * outlive release() until clearDatabases() runs.
     */
    val mPostRequestStorage: PostRequestStorage

    /**
     * Returns the current  [CAUpdateData] or null.
     *
     * @return data
     */
    var updateData: CAUpdateData? = null
        private set
    internal var connectionManagerUpdateHandler: CAConnectionManagerUpdateHandler? = null
        private set

    /**
     * Weak references let a listener be garbage-collected even while it is still registered;
     * entries whose referent is gone are removed lazily by each pass over the list.
     */
    private var mLibraryListeners: MutableList<WeakReference<OnCAConnectionManagerListener>>? = null
    private val mLibraryListenersLock = Any()

    /**
     * Shared gate for queued requests: in offline mode the request is not queued and
     * resultListener is never called, so callers must check the returned status.
     */
    private fun addCARequest(
        queue: CACustomRequestHandlerAsync?,
        request: CARequest,
        resultListener: OnCARequestResultListener
    ): CAStatus {
        return if (caManager.authenticationManager.isOfflineMode) {
            Timber.v("addCARequest(): skipping request (offline mode)")
            CAStatus.OFFLINE_MODE_ACTIVE
        } else {
            queue?.addRequest(request, resultListener)
            CAStatus.OK
        }
    }

    /**
     * Drops incremental items older than OLD_ITEMS_DATE, then seeds the store from the initial
     * content only when it holds no data, so data saved by earlier runs is kept over the bundled
     * copy.
     */
    private fun createLocalStorage(sisInitialContent: String) {
        mLocalStorage = CALocalStorage(this, appContext)
        mLocalStorage!!.removeOldIncrementalItems(OLD_ITEMS_DATE)
        if (!mLocalStorage!!.hasData()) {
            Timber.v("createLocalStorage(): Data NOT available. Using initial data")
            val parser = CAInitialFileParser(sisInitialContent)
            val initMap = parser.dataTypesMap
            val etag = parser.etag
            val lastModified = parser.lastModified
            mLocalStorage!!.updateDataTypes(initMap, etag, lastModified)
        } else {
            Timber.v("createLocalStorage(): Data available")
        }
    }

    /**
     * Reads the administrative data type from the local store and parses it; yields null when the
     * store is missing, the entry is absent or parsing returns null.
     */
    private val localStorageUpdateData: CAUpdateData?
        get() {
            val adminDataType = caManager.administrativeDataType
            val data = getData(adminDataType)
            val adminData = CAAdministrativeDataType.getCAAdministrativeData(data)
            return if (adminData != null) adminData.updateData else null
        }
    /**
     * Registered in initialize() for the administrative type only, so updateData is refreshed each
     * time a new administrative payload arrives; other types are ignored.
     */
    private val mOnDataTypeListener = OnDataTypeListener { type ->
        if (caManager.administrativeDataType == type) {
            updateData = localStorageUpdateData
            Timber.v("onDataTypeAvailable(): [%s]", updateData)
        }
    }

    /**
     * Deletion runs on the framework scope, so the caller gets a Job back instead of blocking.
     */
    private fun handlePendingRequestResult(request: CARequest, res: CAResponse): Job {
        return CAManager.caManagerScope.launch { deleteExecutedRequest(res, this@CAConnectionManagerImpl, request) }
    }

    /**
     * Resets every runtime field, including the initialized flag, but neither releases the update
     * handler nor touches mPostRequestStorage; release() handles the update handler separately.
     */
    private fun releaseObjects() {
        mGCMHandler = null
        connectionManagerUpdateHandler = null
        mLocalStorage = null
        updateData = null
        mIsInitialized = false
        mCAInternalRequestsHandler = null
        mCAExternalRequestsHandler = null
        mLibraryListeners = null
        Timber.v("Objects released()")
    }

    internal suspend fun sendPendingRequests() {
    }

    /**
     * Wraps the caller's listener: the cleanup coroutine is launched first but not awaited, so
     * resultListener is usually invoked before deleteOldAndSendPending has finished.
     */
    override fun addCAExternalRequest(request: CARequest, resultListener: OnCARequestResultListener): CAStatus {
        return addCARequest(mCAExternalRequestsHandler, request) { resultRequest, response ->
            CAManager.caManagerScope.launch(
                block = { deleteOldAndSendPending(
                    response,
                    this@CAConnectionManagerImpl,
                    request
                ) }
            )
            resultListener.onRequestResultReady(resultRequest, response)
        }
    }

    override fun checkForConnectivity(): CAConnectivity {
        return CASystemUtils.getCurrentConnectivity(appContext)
    }

    /**
     * The local store may already be null after release(), while the post request store always
     * exists and is always cleared.
     */
    public override suspend fun clearDatabases() {
        mLocalStorage?.clearAllTables()
        mPostRequestStorage.clearAll()
    }

    /**
     * Credentials are passed on only when the library is supported; a null status from the
     * authentication manager is reported as GENERAL_ERROR.
     */
    override fun enableCommandMode(sflLibrary: LibraryInterface, userKey: String, sharedSecret: String): CAStatus {
        val status = caManager.authenticationManager.isLibrarySupported(sflLibrary)
        if (status == CAStatus.OK) {
            connectionManagerUpdateHandler?.setCommandMode(userKey, sharedSecret)
        }
        return status ?: CAStatus.GENERAL_ERROR
    }

    override fun enableHttpLogging() {
        OkHttpDebugLogging.enableHttp2()
        OkHttpDebugLogging.enableTaskRunner()
    }

    override fun getData(dataType: DataType): String? {
        return mLocalStorage?.getDataType(dataType)
    }

    /**
     * Turns a missing store or a null result into an empty list, so callers never see null.
     */
    override fun getIncrementalData(dataType: DataType, tag: String?, newTag: Array<String>): List<String?> {
        val list = mLocalStorage?.getIncrementalData(dataType, tag, newTag)
        if (list == null) {
            return emptyList()
        }
        return list
    }

    override fun getLibraryType(): LibraryType = LIBRARY_TYPE
    override fun getLocalTAG(): String = caManager.localTAG
    override fun getUpdateHost(): String {
            val data = getData(caManager.administrativeDataType)
            val administrativeData = CAAdministrativeDataType.getCAAdministrativeData(data)
            if (administrativeData != null) {
                if (administrativeData.updateData != null) {
                    val updateUrl = administrativeData.updateData.updateUrl
                    if (updateUrl != null) {
                        val host = Uri.parse(updateUrl).host
                        if (host != null) {
                            return host
                        }
                    }
                }
            }
            return "updates.example"
        }
    /**
     * Unlike getUpdateHost(), this returns null rather than a fallback, so callers such as
     * sendPushVerification() supply their own default.
     */
    override fun getUploadHost(): String? {
            val data = getData(caManager.administrativeDataType)
            val administrativeData = CAAdministrativeDataType.getCAAdministrativeData(data)
            return if (administrativeData != null) {
                if (administrativeData.pushTokenUploadUrl == null) return null
                val uri = Uri.parse(administrativeData.pushTokenUploadUrl)
                uri?.host
            } else null
        }
    override fun getName(): String = TAG
    override fun getPushToken(): String? = if (mGCMHandler == null) null else mGCMHandler!!.pushToken
    /**
     * Both timestamps read as 0.0 until initialization completes and again after release().
     */
    override fun getTimeOfLastUpdate(): Double = if (!mIsInitialized || connectionManagerUpdateHandler == null) 0.0 else connectionManagerUpdateHandler!!.timeOfLastUpdate
    override fun getTimeOfLastUpdateRequest(): Double = if (!mIsInitialized || connectionManagerUpdateHandler == null) 0.0 else connectionManagerUpdateHandler!!.timeOfLastUpdateRequest

    override fun getTimeOfNextUpdate(): Double {
        return if (!mIsInitialized || connectionManagerUpdateHandler == null) 0.0 else connectionManagerUpdateHandler!!.timeOfNextUpdate ?: 0.0
    }

    /**
     * Falls back to 60 while no update handler exists; it does not check the initialized flag.
     */
    override fun getUploadInterval(): Int {
        return if (connectionManagerUpdateHandler == null) 60 else connectionManagerUpdateHandler!!.updateInterval
    }

    /**
     * A second call after success returns OK without redoing anything. Order matters: the local
     * store must exist before updateData can be read, and the update handler needs that store. On
     * any failure releaseObjects() undoes the partial setup.
     */
    override suspend fun initialize(config: CAManagerConfig): CAStatus {
        if (mIsInitialized) {
            return CAStatus.OK
        }
        var status = CAStatus.OK
        Timber.v("initialize()...")
        val internalRequestConfig = config.serverConnectionConfig
        mCAInternalRequestsHandler = CACustomRequestHandlerAsync(this, internalRequestConfig, false, appContext)
        val externalRequestConfig = config.serverConnectionConfig
        mCAExternalRequestsHandler = CACustomRequestHandlerAsync(this, externalRequestConfig, false, appContext)
        val sisInitialContent = config.caInitialContent
        createLocalStorage(sisInitialContent)
        val ls: CALocalStorage? = mLocalStorage
        updateData = localStorageUpdateData
        // Without administrative update data there is nothing to drive updates, so initialization
        // stops with FILE_NOT_EXISTS.
        if (updateData == null) {
            status = CAStatus.FILE_NOT_EXISTS
            releaseObjects()
        } else {
            if (ls != null) {
                val licenseKey = config.licenseKey
                val authManager = caManager.authenticationManager
                connectionManagerUpdateHandler =
                    CAConnectionManagerUpdateHandler(
                        appContext, caManager, this, licenseKey, ls,
                        authenticationManager = authManager
                    )

                mGCMHandler = CAConnectionManagerGCMHandler(authManager, appContext)
                // A null result from the handler's initialize is treated as GENERAL_ERROR and
                // leads to a full rollback below.
                status = connectionManagerUpdateHandler!!.initialize(caManager.activityManager.isInBackground)
                        ?: CAStatus.GENERAL_ERROR
                if (status == CAStatus.OK) {
                    val administrativeDataType = caManager.administrativeDataType
                    connectionManagerUpdateHandler!!.registerDataTypeListener(
                        administrativeDataType,
                        mOnDataTypeListener
                    )
                    // The flag is set last, so the getters guarded by it only see a fully built
                    // object.
                    mIsInitialized = true
                } else {
                    releaseObjects()
                }
            }
        }
        Timber.d("initialize()... [%s]", status)
        return status
    }

    override fun isInitialized(): CAStatus = if (mIsInitialized) CAStatus.OK else CAStatus.NOT_INITIALIZED

    /**
     * The handler runs while the lock is held, and cleared references are removed in the same pass
     * that notifies the live listeners.
     */
    internal fun notifyLibraryListener(handler: (OnCAConnectionManagerListener) -> Unit) {
        synchronized(mLibraryListenersLock) {
            if (mLibraryListeners == null) return

            val iterator = mLibraryListeners!!.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                val listener = item.get()
                if (listener == null) {
                    iterator.remove()
                }
                if (listener != null) {
                    handler(listener)
                }
            }
        }
    }

    fun notifyStateChange() {
        notifyLibraryListener(NotifyStateChangedLambda(this))
    }

    override fun registerDataTypeListener(dataType: DataType, listener: OnDataTypeListener) {
        if (connectionManagerUpdateHandler != null) {
            connectionManagerUpdateHandler!!.registerDataTypeListener(dataType, listener)
        }
    }

    /**
     * Creates the list on first use and compares by identity, so registering the same instance
     * twice keeps a single entry; stale entries are pruned during the scan.
     */
    override fun registerOnCAConnectionManagerListener(listener: OnCAConnectionManagerListener) {
        synchronized(mLibraryListenersLock) {
            if (mLibraryListeners == null) {
                mLibraryListeners = ArrayList()
            }
            var found = false
            val iterator = mLibraryListeners!!.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                val current = item.get()
                if (current == null) {
                    iterator.remove()
                    continue
                }
                if (current === listener) {
                    found = true
                }
            }
            if (!found) {
                mLibraryListeners!!.add(WeakReference(listener))
            }
        }
    }

    /**
     * Does nothing unless initialized; the update handler is released only after the fields have
     * been cleared.
     */
    override fun release() {
        Timber.v("release()")
        if (mIsInitialized) {
            // releaseObjects() clears the field, so keep the handler to release it afterwards
            val updateHandler = connectionManagerUpdateHandler
            releaseObjects()
            mIsInitialized = false
            updateHandler?.release()
        }
    }

    public override suspend fun requestUpdateImmediately() {
        if (mIsInitialized && connectionManagerUpdateHandler != null) {
            connectionManagerUpdateHandler!!.requestUpdateImmediately()
        }
    }

    override fun sendPushVerification(confirmationToken: String) {
        val userId = caManager.authenticationManager.userId
        val licenseKey = caManager.authenticationManager.licenseKey
        if (userId == null || licenseKey == null) {
            Timber.e("Error sending push verification. Missing license key or user id.")
        } else {
            val payload = CAVerificationPayload(userId, licenseKey, confirmationToken)
            val url = "https://${getUploadHost() ?: "verification.example"}/verify"
            val req = CAVerificationRequest(url, payload)

            addCAExternalRequest(req) { _, res ->
                if (res != null) {
                    if (!res.hasException()) {
                        Timber.v("Did successfully send verification request.")
                    } else {
                        Timber.e("Error sending verification request.")
                        Timber.e(res.exception)
                    }
                } else {
                    Timber.e("Error sending verification request. No exception.")
                }
            }
        }
    }

    /**
     * Push-token verification runs before the update process starts; if the update handler is
     * null, OK is still returned.
     */
    public override suspend fun startUpdatingProcess(): CAStatus {
        Timber.d("startUpdatingProcess(): isInitialized[%b]", mIsInitialized)
        return if (!mIsInitialized) {
            CAStatus.NOT_INITIALIZED
        } else {
            if (mGCMHandler != null) {
                mGCMHandler!!.verifyPushToken()
            }
            connectionManagerUpdateHandler?.startUpdatingProcess()
            CAStatus.OK
        }
    }

    override fun unregisterDataTypeListener(dataType: DataType, listener: OnDataTypeListener) {
        if (connectionManagerUpdateHandler != null) {
            connectionManagerUpdateHandler!!.unregisterDataTypeListener(dataType, listener)
        }
    }

    /**
     * Removes the given instance together with any cleared references in one pass.
     */
    override fun unregisterOnCAConnectionManagerListener(listener: OnCAConnectionManagerListener) {
        synchronized(mLibraryListenersLock) {
            if (mLibraryListeners == null) {
                return
            }
            val iterator = mLibraryListeners!!.iterator()
            while (iterator.hasNext()) {
                val item = iterator.next()
                val current = item.get()
                if (current == null || current === listener) {
                    iterator.remove()
                }
            }
        }
    }

    /**
     * Queues a one-time worker that only runs with network connectivity and reports its outcome
     * through callback. SUCCEEDED maps to OK; FAILED or CANCELLED maps to GENERAL_ERROR.
     */
    override fun wipeUserData(callback: (CAStatus) -> Unit) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val wm = WorkManager.getInstance(appContext)
        val req = OneTimeWorkRequest.Builder(WipeUserDataWorker::class.java)
            .setConstraints(constraints)
            .build()
        wm.enqueue(req)

        // The observer removes itself on the first finished state, so callback fires at most once
        // per call.
        val observer = object : Observer<WorkInfo?> {
            override fun onChanged(workInfo: WorkInfo?) {
                workInfo?.let { wi ->
                    if (wi.state.isFinished) {
                        val status = if (wi.state == WorkInfo.State.SUCCEEDED) CAStatus.OK else CAStatus.GENERAL_ERROR

                        callback(status)

                        wm.getWorkInfoByIdLiveData(req.id).removeObserver(this)
                        // Only req is cancelled; other work of the app stays queued.
                        wm.cancelWorkById(req.id)

                        Timber.d("Wiped server user data.")
                    }
                }
            }
        }

        // observeForever has no lifecycle owner, so the observer stays attached until the work
        // finishes; LiveData requires this call to be made on the main thread.
        wm.getWorkInfoByIdLiveData(req.id).observeForever(observer)
    }

    companion object {
        private val LIBRARY_TYPE = LibraryType.GPL
        private const val TAG = "CAConnectionManagerImpl"
        /**
         * 1000 × 24 × 60 × 60 × 100 ms is 100 days. The cutoff is computed once when the companion
         * is initialised, not on each createLocalStorage() call.
         */
        private val OLD_ITEMS_DATE = Date(System.currentTimeMillis() - (1000L * 24L * 60L * 60L * 100L))
    }

    init {
        mPostRequestStorage = PostRequestStorage(appContext)
    }
}
