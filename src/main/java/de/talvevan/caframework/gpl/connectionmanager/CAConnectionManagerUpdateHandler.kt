/*
 * Schedules, sends and processes data updates for a connection manager and tells registered
 * listeners when new data types arrive. initialize must run first: it creates the lock, sets the
 * interval for the current mode and registers this object for foreground and background callbacks.
 * Periodic updates run as a coroutine started by requestUpdate, while immediate and foreground
 * updates enqueue a unique WorkManager job with the update URL, cache validators and credentials.
 * Results come back through updateResultRequestListener, which adjusts the back-off interval and,
 * on HTTP 200, parses, stores and announces the data types. Interval state is guarded by mLock,
 * and the listener map is guarded by this object's monitor.
 */
package de.talvevan.caframework.gpl.connectionmanager

import android.content.Context

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.await

import de.talvevan.caframework.CAActivityObserver
import de.talvevan.caframework.CAManagerInterface
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.DataType
import de.talvevan.caframework.OnDataTypeListener
import de.talvevan.caframework.gpl.authenticationmanager.CAAuthenticationManager
import de.talvevan.caframework.gpl.authenticationmanager.CAAuthenticationManagerImpl
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.OnCARequestResultListener

import java.lang.ref.WeakReference
import java.net.HttpURLConnection

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Every coroutine launched here runs in a new scope on dispatcher, which defaults to
 * Dispatchers.IO.
 */
class CAConnectionManagerUpdateHandler(
    private val mContext: Context,
    var caManager: CAManagerInterface,
    var connectionManager: CAConnectionManagerImpl,
    internal val licenseKey: String,
    localStorage: CALocalStorage,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    internal val authenticationManager: CAAuthenticationManager
) : CAActivityObserver {
    /**
     * Holds the stored data types and the etag and lastModified values that are sent with each
     * work request.
     */
    internal val mLocalStorage: CALocalStorage = localStorage
    /**
     * Set only by setCommandMode and never cleared here, so once set it is sent with every later
     * work request.
     */
    var isCommandModeActive = false
        private set
    /**
     * Selects the background or foreground interval, and in background mode decides whether
     * updates are enabled.
     */
    internal var mBackgroundMode = false
    /**
     * Stays null until initialize, so every synchronized(mLock!!) block throws
     * NullPointerException if it runs before initialize.
     */
    private var mLock: Any? = null
    private var mIsInitialized = false

    /**
     * Starts at the default for the mode, is halved after successes and is doubled after too many
     * consecutive failures.
     */
    private var mCurrentInterval: Int = 0
    /**
     * Counts consecutive failed results and is reset to 0 by any result without an exception.
     */
    private var mFailuresCounter: Int = 0
    /**
     * Epoch time in seconds of the next scheduled update; null when nothing is scheduled.
     */
    var timeOfNextUpdate: Double? = null
    /**
     * Only one periodic job is kept: requestUpdate cancels the previous job before it stores the
     * new one.
     */
    private var currentUpdateJob: Job? = null
    internal var mUserKey: String? = null
    internal var mSharedSecret: String? = null
    /**
     * Listeners are held weakly so registration does not keep them alive; cleared references stay
     * in the list and are skipped when notifying.
     */
    private val mDataTypeListeners = HashMap<DataType, MutableList<WeakReference<OnDataTypeListener>>>()

    private val mParserRegister = DataTypeParserRegistry()
    /**
     * Makes startUpdatingProcess schedule only once until initialize runs again.
     */
    private var mUpdateProcessStarted = false

    /**
     * Null results are ignored. Failures notify UpdateFailedNotifier and count toward back-off.
     * Any result without an exception resets the count and shrinks the interval, even one whose
     * code is not 200.
     */
    val updateResultRequestListener = OnCARequestResultListener { _, result ->
        result?.let {
            if (result.hasException()) {
                connectionManager.notifyLibraryListener(UpdateFailedNotifier)

                result.exception?.let {
                    Timber.e(result.exception)
                }

                Timber.w("onRequestResultReady(): increasing failures counter")
                increaseFailuresCounter()
            } else {
                Timber.v("onRequestResultReady()")
                decreaseFailureCounter()

                // Assumes every result without an exception is a CAUpdateResponse; any other type
                // throws ClassCastException.
                val updateResponse = result as CAUpdateResponse
                val responseCode = updateResponse.serverResponseCode
                // Only a 200 response stores the last update time and processes the body. The time
                // is stored in fractional seconds, the same unit as timeOfNextUpdate.
                if ((responseCode != null) && (responseCode == HttpURLConnection.HTTP_OK)) {
                    //save the last update time
                    (authenticationManager as CAAuthenticationManagerImpl).setSerializableObject(connectionManager, KEY_LAST_UPDATE_TIME, System.currentTimeMillis() / 1000.0)
                    handleCAUpdateResponse(updateResponse)
                }
            }
        }
    }

    /**
     * Returns 0.0 when no update time has been stored.
     */
    val timeOfLastUpdate: Double
        get() = (authenticationManager as CAAuthenticationManagerImpl).getSerializableObject(connectionManager, KEY_LAST_UPDATE_TIME, Double::class.java) ?: 0.0

    /**
     * Returns 0.0 when the request time key has no stored value.
     */
    val timeOfLastUpdateRequest: Double
        get() = (authenticationManager as CAAuthenticationManagerImpl?)?.getSerializableObject(connectionManager, KEY_LAST_UPDATE_REQUEST_TIME, Double::class.java)
            ?: 0.0

    /**
     * Read under mLock so the caller sees the latest back-off value written by the result
     * callback.
     */
    val updateInterval: Int
        get() {
            synchronized(mLock!!) {
                return mCurrentInterval
            }
        }

    /**
     * Returns false when the connection manager has no updateData yet.
     */
    private val isFilePreDownloadEnabled: Boolean
        get() {
            synchronized(mLock!!) {
                return if (connectionManager.updateData != null) {
                    connectionManager.updateData!!.isFilePreDownloadEnabled
                } else {
                    false
                }
            }
        }

    /**
     * Repeated calls while initialized do nothing and still return OK. release clears
     * mIsInitialized, so a later call initializes again with a new lock.
     */
    fun initialize(backgroundMode: Boolean): CAStatus {
        Timber.v("initialize(): backgroundMode[%b]", backgroundMode)

        if (!mIsInitialized) {
            mBackgroundMode = backgroundMode

            // The lock must exist before the next lines run, because
            // defaultUpdateIntervalForCurrentMode synchronizes on it.
            mLock = Any()
            mFailuresCounter = 0
            mUpdateProcessStarted = false
            mCurrentInterval = defaultUpdateIntervalForCurrentMode

            caManager.activityManager.registerActivityObserver(this)
            mIsInitialized = true
        }

        return CAStatus.OK
    }

    //register data type listener
    @Synchronized
    fun registerDataTypeListener(dataType: DataType, listener: OnDataTypeListener) {
        Timber.v("registerDataTypeListener(): dataType[%s], listener[%s]", dataType.getName(), listener)

        // A parser registration failure is only logged; the listener is still added below.
        if (mParserRegister.registerDataType(dataType) != CAStatus.OK) {
            Timber.e("Error configuring data type parser for type: " + dataType.getName())
        }

        //try to get data type listener list
        val listenerList = mDataTypeListeners[dataType]
        // Duplicates are detected by identity against the live referents, so the same listener is
        // stored once per data type.
        if (listenerList != null) {
            var isListenerFoundInList = false
            for (i in 0 until listenerList.size) {
                if (listener === listenerList[i].get()) {
                    isListenerFoundInList = true
                    break
                }
            }

            if (!isListenerFoundInList) {
                listenerList.add(WeakReference<OnDataTypeListener>(listener))
            }
        }
        //if list is not found, create list
        else {
            val newListenerList = ArrayList<WeakReference<OnDataTypeListener>>()
            newListenerList.add(WeakReference<OnDataTypeListener>(listener))
            mDataTypeListeners[dataType] = newListenerList
        }
    }

    //method to unregister data type listener
    @Synchronized
    fun unregisterDataTypeListener(dataType: DataType, listener: OnDataTypeListener) {
        Timber.v("unregisterDataTypeListener(): dataType[%s], listener[%s]", dataType.getName(), listener)

        //try to get listener list
        val listenerList = mDataTypeListeners[dataType]
        listenerList?.let {
            // Removes only the first entry matching by identity, then returns at once, so removing
            // inside the index loop never shifts an index that is checked later.
            val listenerListSize = listenerList.size
            for (i in 0 until listenerListSize) {
                val weakListener = listenerList[i]
                if (listener === weakListener.get()) {
                    listenerList.removeAt(i)
                    return
                }
            }
        }
    }

    //notify service manager with data types
    @Synchronized
    fun notifyWithDataType(dataType: DataType) {
        // Callbacks run on the caller's thread while this object's monitor is held, and listeners
        // whose referents were collected are skipped.
        Timber.v("notifyWithDataTypes(): dataType[%s]", dataType.getName())

        val listenerList = mDataTypeListeners[dataType]
        listenerList?.let {
            for (i in 0 until listenerList.size) {
                val listener = listenerList[i].get()
                listener?.let {
                    Timber.v("notifyWithDataTypes(): dataType[%s], listener[%s]", dataType, listener)
                    //notify listener
                    listener.onDataTypeAvailable(dataType)
                }
            }
        }
    }

    // CAActivityObserver implementation

    override fun onBackgroundMode() {
        Timber.d("onBackgroundMode()")

        // Entering background mode switches the default interval and the enabled check to their
        // background values.
        mBackgroundMode = true

        val updatesAreEnabled = hasUpdatesEnabled()
        val lockAcquired = caManager.wakeLockManager?.hasLockAcquired() == true
        Timber.d("onBackgroundMode(): updatesEnabled[%b], lockAvailable[%s]", updatesAreEnabled, lockAcquired)

        // When background updates are disabled or no wake lock is held, the next update time is
        // cleared so the state change reports nothing scheduled.
        if (!hasUpdatesEnabled() || !lockAcquired) {
            timeOfNextUpdate = null
            connectionManager.notifyStateChange()
        }
    }

    override fun onForegroundMode() {
        Timber.d("onForegroundMode()")

        mBackgroundMode = false

        // Fire-and-forget: onForegroundMode returns before the work is enqueued. In offline mode,
        // or without updateData, nothing is sent.
        CoroutineScope(dispatcher).launch {
            val offlineMode = authenticationManager.isOfflineMode

            if (!offlineMode) {
                if (connectionManager.updateData != null) {
                    val updateData = connectionManager.updateData

                    // Uses the same input keys as requestUpdateImmediately, so the worker sees
                    // identical data on both paths.
                    val inputData = Data.Builder()
                        .putString("updateUrl", updateData!!.updateUrl)
                        .putString("etag", mLocalStorage.etag)
                        .putString("lastModified", mLocalStorage.lastModified)
                        .putString("licenseKey", licenseKey)
                        .putString("userKey", mUserKey)
                        .putString("sharedSecret", mSharedSecret)
                        .putBoolean("isCommandModeActive", isCommandModeActive)
                        .build()

                    submitUpdateWorkRequest(inputData)

                    connectionManager.notifyStateChange()
                }
            }
        }
    }

    /**
     * The fallback 60 * 1000 is used when updateData is absent; requestUpdate adds the value to
     * currentTimeMillis, which reads it as one minute.
     */
    internal val defaultUpdateIntervalForCurrentMode: Int
        get() {
            synchronized(mLock!!) {
                return if (mBackgroundMode) {
                    connectionManager.updateData?.backgroundUpdateInterval
                        ?: (60 * 1000)
                } else {
                    connectionManager.updateData?.updateInterval
                        ?: (60 * 1000)
                }
            }
        }

    //check if updates are enabled
    private fun hasUpdatesEnabled(): Boolean {
        // In foreground mode updates are always enabled; in background mode the backgroundUpdates
        // flag decides when updateData exists.
        synchronized(mLock!!) {
            //default state is 'update active'
            var updatesAreEnabled = true

            //in background mode the state depends on the 'updateData' object, if present
            if (mBackgroundMode && connectionManager.updateData != null) {
                updatesAreEnabled = connectionManager.updateData!!.backgroundUpdates
            }
            return updatesAreEnabled
        }
    }

    //decrease failure counter
    private fun decreaseFailureCounter() {
        // Example: with a default of 1000 and a current interval of 8000, successes give 4000 and
        // 2000 (speedup), then 1000 equals the default, so the interval is clamped there and
        // normal is reported.
        synchronized(mLock!!) {
            //reset counter
            mFailuresCounter = 0

            //get default interval
            val defaultInterval = defaultUpdateIntervalForCurrentMode
            val decreasedInterval = mCurrentInterval / 2

            if (decreasedInterval <= defaultInterval) {
                mCurrentInterval = defaultInterval
                connectionManager.notifyLibraryListener(NotifyNormalBackoffLambda)
            } else {
                mCurrentInterval = decreasedInterval
                connectionManager.notifyLibraryListener(NotifySpeedupBackoffLambda)
            }

            Timber.w("decreaseFailureCounter(): interval[%d]", mCurrentInterval)
        }
    }

    //increase failure counter
    private fun increaseFailuresCounter() {
        // Example: with a maximum of 10, the 11th consecutive failure first doubles the interval,
        // and each further failure doubles it again because the counter keeps growing. From 500,
        // doubling gives 1000, which is above 900, so the interval is capped at 900 and limit is
        // reported.
        synchronized(mLock!!) {
            mFailuresCounter += 1
            Timber.w("increaseFailuresCounter(): failuresCounter[%d]", mFailuresCounter)

            val updateData = connectionManager.updateData
            // The defaults of 10 failed requests and an interval cap of 900 apply only while
            // updateData is null.
            val maxUpdateRequests = if (updateData != null) updateData.maxFailedUpdateRequests else 10
            val maxUpdateInterval = if (updateData != null) updateData.maxUpdateInterval else 900

            if (mFailuresCounter > maxUpdateRequests) {
                Timber.w(
                    "increaseFailuresCounter(): failuresCounter[%d > %d], triggering back-off",
                    mFailuresCounter, maxUpdateRequests
                )

                val increasedInterval = mCurrentInterval * 2

                if (increasedInterval > maxUpdateInterval) {
                    mCurrentInterval = maxUpdateInterval
                    connectionManager.notifyLibraryListener(NotifyLimitBackoffLambda)
                } else {
                    mCurrentInterval = increasedInterval
                    connectionManager.notifyLibraryListener(NotifySlowdownBackoffLambda)
                }
            }

            Timber.w("increaseFailuresCounter(): interval[%d]", mCurrentInterval)
        }
    }

    //validate current user identifier
    fun performUserIdValidation(): Job {
        // Returns the Job so the caller can join or cancel the validation.
        return CoroutineScope(dispatcher).launch {
            validateUserId(this@CAConnectionManagerUpdateHandler)
        }
    }

    //repetitive update job initiation
    private fun repeatingUpdateJob(delay: Long): Job {
        return CoroutineScope(dispatcher).launch {
            // The periodic coroutine runs inside the launched scope, so cancelling the returned
            // Job stops it.
            PeriodicUpdateCoroutine(this@CAConnectionManagerUpdateHandler, delay).run(this)
        }
    }

    //request update
    fun requestUpdate(delay: Long) {
        // Does nothing when updates are disabled. Example: at 1,000,000 ms with a delay of 60,000,
        // timeOfNextUpdate becomes 1060.0.
        if (hasUpdatesEnabled()) {
            Timber.v("requestUpdate(): Next update in %d seconds", delay)
            timeOfNextUpdate = (System.currentTimeMillis() + delay) / 1000.0
            // Cancelling first leaves at most one periodic coroutine running.
            currentUpdateJob?.cancel()
            currentUpdateJob = repeatingUpdateJob(delay)
        }
    }

    suspend fun startUpdatingProcess() {
        Timber.d("startUpdatingProcess(): updateProcessStarted[%b]", mUpdateProcessStarted)

        // The guard is reset only by initialize, so later calls do nothing until the handler is
        // released and initialized again.
        if (!mUpdateProcessStarted) {
            mUpdateProcessStarted = true
            requestUpdate(defaultUpdateIntervalForCurrentMode.toLong())
            connectionManager.notifyStateChange()
        }
    }

    /**
     * The key and secret are sent with every later update request from this instance.
     */
    fun setCommandMode(userKey: String?, sharedSecret: String?) {
        isCommandModeActive = true
        mUserKey = userKey
        mSharedSecret = sharedSecret
    }

    suspend fun requestUpdateImmediately() {
        // Before initialize, or after release, this returns without enqueuing anything.
        if (!mIsInitialized) return

        val offlineMode = authenticationManager.isOfflineMode
        Timber.v("requestUpdateImmediately(): offlineMode[%b]", offlineMode)

        if (!offlineMode) {
            val updateData = connectionManager.updateData
            if (updateData != null) {
                // perform update request
                val inputData = Data.Builder()
                    .putString("updateUrl", updateData.updateUrl)
                    .putString("etag", mLocalStorage.etag)
                    .putString("lastModified", mLocalStorage.lastModified)
                    .putString("licenseKey", licenseKey)
                    .putString("userKey", mUserKey)
                    .putString("sharedSecret", mSharedSecret)
                    .putBoolean("isCommandModeActive", isCommandModeActive)
                    .build()

                submitUpdateWorkRequest(inputData)
                connectionManager.notifyStateChange()
            }
        }
    }

    /**
     * The work runs only while a network is connected. REPLACE under the unique name replaces any
     * pending or running update work, so at most one update worker exists. await suspends until
     * the enqueue finishes, not until the worker does.
     */
    suspend fun submitUpdateWorkRequest(inputData: Data) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val workRequest = OneTimeWorkRequest.Builder(CAUpdateWorker::class.java)
            .setConstraints(constraints)
            .setInputData(inputData)
            .addTag("ca_data_update")
            .build()

        val wm = WorkManager.getInstance(mContext)

        val operation = wm.enqueueUniqueWork("ca_data_update", ExistingWorkPolicy.REPLACE, workRequest)

        operation.await()
    }

    /**
     * Returns the storage's success flag; the caller only logs a failure.
     */
    private fun updateLocalStorage(dataTypes: HashMap<String, String>, etag: String?, lastModified: String?): Boolean {
        return mLocalStorage.updateDataTypes(dataTypes, etag, lastModified)
    }

    //handle update response
    private fun handleCAUpdateResponse(updateResponse: CAUpdateResponse) {
        // The etag and lastModified are stored on every path, even when no data types came back.
        val dataTypes = updateResponse.dataTypesMap

        val etag = updateResponse.etag
        val lastModified = updateResponse.lastModified

        if (dataTypes != null) {
            val iterator = dataTypes.entries.iterator()
            val dataTypeNames = ArrayList<DataType>()

            while (iterator.hasNext()) {
                val entry = iterator.next()
                val key = entry.key
                val value = entry.value

                try {
                    // Each entry is parsed on its own: a parse exception is logged and only drops
                    // that entry's notifications.
                    val result = mParserRegister.parseText(key, value, ArrayList<DataType>())
                    result?.let {
                        dataTypeNames.addAll(result)
                    }
                } catch (e: Exception) {
                    //log exception message
                    Timber.e(e)
                }
            }

            //store received data types
            if (dataTypes.size > 0) {
                // Stores the whole received map, including entries that failed to parse, together
                // with the new validators.
                val storingSuccessful = updateLocalStorage(dataTypes, etag, lastModified)

                if (!storingSuccessful) {
                    Timber.e("Failed to update local storage.")
                }

                //store latest administrative dataType
                val administrativeDataType = caManager.administrativeDataType

                //notify listeners
                if (dataTypeNames.contains(administrativeDataType)) {
                    notifyWithDataType(administrativeDataType)
                    dataTypeNames.remove(administrativeDataType)
                }

                Timber.d("handleCAUpdateResponse(): notifyWithDataTypes...")

                //notify all listeners of all dataTypes
                for (dataType in dataTypeNames) {
                    notifyWithDataType(dataType)
                }
            }
            //only store updated etag and lastModified flag (no updated dataTypes)
            else {
                // An empty map refreshes only the validators; no listeners are notified.
                mLocalStorage.updateDataTypes(null, etag, lastModified)
            }
        }
        //only store updated etag and lastModified flag (no updated dataTypes)
        else {
            mLocalStorage.updateDataTypes(null, etag, lastModified)
        }

        // Success is reported even when storing failed.
        notifyUpdateSuccess()
    }

    //notify success
    private fun notifyUpdateSuccess() {
        connectionManager.notifyLibraryListener(NotifyUpdateSuccessLambda)
    }

    /**
     * Does nothing unless initialized. It stops the periodic job and clears the schedule before
     * the state change, so listeners see no next update.
     */
    fun release() {
        if (mIsInitialized) {
            caManager.activityManager.unregisterActivityObserver(this)
            timeOfNextUpdate = null
            mIsInitialized = false

            currentUpdateJob?.cancel()
            currentUpdateJob = null

            connectionManager.notifyStateChange()
        }
    }

    companion object {
        /**
         * Key names used with the authentication manager's serialized storage.
         */
        const val KEY_LAST_UPDATE_TIME = "KEY_LAST_UPDATE_TIME"
        const val KEY_LAST_UPDATE_REQUEST_TIME = "KEY_LAST_UPDATE_REQUEST_TIME"
    }
}
