/*
 * Decodes and verifies the configured license key, tracks license-check failures to move between
 * normal, grace-period and offline mode, and uploads system statistics as heartbeats.
 * Initialization and validity checks run on ioDispatcher through thin suspend wrappers, and the
 * heartbeat path has a callback form and a suspend form that share one builder. The mode state
 * lives in mCAAuthenticationManagerPrefs, which every check and heartbeat reads. While it is null
 * the manager reports offline mode and skips all failure bookkeeping. release undoes the
 * activity-observer and data-type-listener registrations and stops the offline recheck timer, but
 * only after initialization has set mIsInitialized.
 */
package de.talvevan.caframework.gpl.authenticationmanager

import android.content.Context
import android.os.Build

import androidx.core.content.edit
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import de.talvevan.caframework.CAActivityObserver
import de.talvevan.caframework.CAManagerInterface
import de.talvevan.caframework.CAOperatingMode
import de.talvevan.caframework.CAServerConnectionConfig
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.LibraryInterface
import de.talvevan.caframework.LibraryType
import de.talvevan.caframework.OnDataTypeListener
import de.talvevan.caframework.administrativemanager.CAAdministrativeData
import de.talvevan.caframework.gpl.authenticationmanager.userRegistrar.CAUserRegistrar
import de.talvevan.caframework.gpl.connectionmanager.CAConnectionManager
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CAResponse
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.OnCARequestResultListener
import de.talvevan.caframework.storage.CAStorageManager
import de.talvevan.caframework.userInput.CAUserInputWrapperImpl

import java.io.Serializable
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Timer
import java.util.concurrent.TimeUnit

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlin.concurrent.schedule
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.experimental.and

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

/**
 * All suspend entry points and licenseCheckValidityJob run their work on ioDispatcher.
 */
class CAAuthenticationManagerImpl(
    internal val appContext: Context,
    internal val core: CAManagerInterface,
    internal val connectionManager: CAConnectionManager,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : CAAuthenticationManager() {
    /**
     * Backs both userId and userRegistrar, so both yield null until this is assigned.
     */
    internal var _userRegistrar: CAUserRegistrar? = null
    /**
     * Gates operatingMode and release. release resets it, so a second release call does nothing.
     */
    internal var mIsInitialized: Boolean = false

    internal var mCAServerConnectionConfig: CAServerConnectionConfig? = null
    /**
     * Raw license key, which may contain dashes. getLicenseKey decodes it again on every call
     * rather than caching the result.
     */
    internal var mLicenseKey: String? = null
    internal var mCAAuthenticationManagerPrefs: CAAuthenticationManagerPrefs? = null
    /**
     * Read by sendHeartbeatRequest whenever a changed heartbeat is sent. Reading it before
     * assignment throws UninitializedPropertyAccessException.
     */
    internal lateinit var mSystemStatisticsUploadUrl: String
    /**
     * Non-null only while an offline recheck is pending. Both start and cancel treat null as "no
     * timer".
     */
    private var mOfflineModeRecheckTimer: Timer? = null

    override val licenseKey: String? get() = mLicenseKey

    override val operatingMode: CAOperatingMode
        get() {
            // Before initialization the mode is always SANDBOX. Afterwards it is DISTRIBUTION only
            // when the key decodes, verifies and has its production bit set, so an undecodable key
            // also yields SANDBOX.
            if (!mIsInitialized) return CAOperatingMode.SANDBOX

            val licenseKey = getLicenseKey(false)

            return if (licenseKey != null && licenseKey.isProduction()) {
                CAOperatingMode.DISTRIBUTION
            } else {
                CAOperatingMode.SANDBOX
            }
        }

    override fun isInitialized(): CAStatus
        = if (mIsInitialized) CAStatus.OK else CAStatus.NOT_INITIALIZED

    companion object {
        /**
         * 14 × 24 × 60 × 60 × 1000 = 1,209,600,000 ms.
         */
        private const val GRACE_PERIOD_MS = 14L * 24 * 60 * 60 * 1000 // 14 days
        private const val OFFLINE_MODE_RECHECK_INTERVAL = 2L * 60 * 60 * 1000 // 2 hours
        /**
         * Offline mode needs the failure counter to exceed this, so the 11th consecutive failure
         * is the earliest that can trigger it.
         */
        private const val MIN_FAILURES = 10
        private const val TAG = "CAAuthenticationManagerImpl"
        private val LIBRARY_TYPE = LibraryType.GPL
        /**
         * AES in CBC mode with PKCS5 padding. getLicenseKey derives the IV from the key's own
         * nonce.
         */
        const val LICENSE_KEY_CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding"
    }

    override fun getLibraryType(): LibraryType
        = LIBRARY_TYPE

    override val userId: String? get() = _userRegistrar?.getUserId()

    /**
     * With no prefs object this reports offline, which suppresses heartbeats and forces
     * isLicenseCheckRequired to true.
     */
    override val isOfflineMode: Boolean
        get() = mCAAuthenticationManagerPrefs?.isOfflineMode ?: true

    override val isGracePeriod: Boolean
        get() = mCAAuthenticationManagerPrefs?.isGracePeriod ?: false

    override fun getName(): String = TAG

    override suspend fun initialize(
        administrativeData: CAAdministrativeData?,
        licenseKey: String,
        connectionConfig: CAServerConnectionConfig?,
        storageManager: CAStorageManager
    ): CAStatus = withContext(ioDispatcher) {
        initializeCoroutine(
            administrativeData,
            licenseKey,
            connectionConfig,
            storageManager
        )
    }

    override suspend fun performLicenseValidityCheck(): CAStatus = withContext(ioDispatcher) {
        licenseValidityCheckCoroutine()
    }

    /**
     * Removes only the named entries from the two preference files; any other entries in those
     * files are kept.
     */
    override fun clearSharedPreferences() {
        val preferencesCustomConfig =
            appContext.getSharedPreferences("sis_custom_configuration", Context.MODE_PRIVATE)
        preferencesCustomConfig.edit {
            remove("sis_license_key")
            remove("sis_initial_file_path")
            remove("sis_custom_configuration")
        }

        val preferencesUserData =
            appContext.getSharedPreferences("ca_user_data", Context.MODE_PRIVATE)
        preferencesUserData.edit {
            remove("kCARegistrationKey")
        }
    }

    override val userRegistrar: CAUserRegistrar?
        get() = _userRegistrar

    /**
     * Each call builds a fresh AuthPreferences bound to libraryInterface and appContext, and
     * returns whatever storeSerializable reports.
     */
    fun setSerializableObject(
        libraryInterface: LibraryInterface?,
        key: String?,
        serializableObject: Serializable?
    ): Boolean {
        val shared = AuthPreferences(libraryInterface, appContext)
        return shared.storeSerializable(key, serializableObject)
    }

    /**
     * Reads through a fresh AuthPreferences and returns the loaded value typed as T.
     */
    fun <T : Serializable> getSerializableObject(
        libraryInterface: LibraryInterface?,
        key: String?,
        clazz: Class<T>?
    ): T? {
        val shared = AuthPreferences(libraryInterface, appContext)
        return shared.loadSerializable(key, clazz) as T?
    }

    /**
     * Fire-and-forget. mCAStatisticResultListener handles the outcome and records the heartbeat
     * time only on a successful response.
     */
    override fun sendHeartbeat() {
        sendHeartbeatRequest(mCAStatisticResultListener)
    }

    /**
     * The coroutine runs in a new scope not tied to any lifecycle. The returned Job is the only
     * handle for cancelling or joining it.
     */
    fun licenseCheckValidityJob(): Job {
        return CoroutineScope(ioDispatcher).launch { licenseCheckCoroutine() }
    }

    /**
     * Only SFL libraries can be supported, and then only if the license flag named after the
     * library is true. Every other library type gets NOT_SUPPORTED.
     */
    override fun isLibrarySupported(libraryInterface: LibraryInterface): CAStatus {
        return when (libraryInterface.libraryType) {
            LibraryType.SFL -> {
                checkSFLPermission(libraryInterface)
            }
            else -> CAStatus.NOT_SUPPORTED
        }
    }

    /**
     * Suspends until the shared builder invokes its listener. The result is null when offline or
     * when the statistics are unchanged and fresh.
     */
    override suspend fun sendHeartbeatSync(): CAResponse? {
        return sendHeartbeatRequest()
    }

    /**
     * Unregisters with the same observer and listener instances that must have been registered,
     * and does nothing unless initialized.
     */
    override fun release() {
        Timber.d("release()")
        if (mIsInitialized) {
            cancelOfflineModeRecheckTimer()
            core.activityManager.unregisterActivityObserver(mCAActivityObserver)
            connectionManager.unregisterDataTypeListener(
                core.administrativeDataType,
                mOnDataTypeListener
            )
            mIsInitialized = false
        }
    }

    /**
     * Synchronized because callers run on the timer thread, IO coroutines and the foreground
     * callback. Layout: base32 bytes = 3-byte nonce + AES ciphertext, and the plaintext = 15-byte
     * payload + signature. For example, 31 plaintext bytes (15 + 16) need 32 ciphertext bytes (two
     * 16-byte blocks, one padding byte), so a valid key decodes to 35 bytes. Returns null when
     * verification fails.
     */
    @Synchronized
    internal fun getLicenseKey(showInfo: Boolean): CALicenseKey? {
        var caLicenseKey: CALicenseKey? = null

        return try {
            val base32 = Base32(
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567=",
                true,
                false
            )
            // remove dashes
            val licenseKey = mLicenseKey?.replace("-", "")
            // decode base32, the first 3 bytes are the nonce
            val decoded = base32.fromString(licenseKey)
            val simpleCipherKey = decoded.copyOfRange(0, 3)
            val xorCipher = decoded.copyOfRange(3, decoded.size)
            // The IV must be 16 bytes, the AES block size, so only the first 16 of SHA-256's 32
            // bytes are kept.
            val simpleCipherKeyHash =
                (sha256(simpleCipherKey) ?: ByteArray(3)).copyOfRange(0, 16)
            // These 32 ASCII characters give 32 bytes, so decrypt builds a 256-bit AES key from
            // them.
            val input = "aaaabbbbccccddddeeeeffffgggghhhh"
            val vector = simpleCipherKeyHash
            val xorData = decrypt(
                xorCipher,
                input,
                vector
            )
            if (xorData == null) {
                Timber.e("getCALicenseKey(): No decrypted signature. Returning null.")
                return null
            }
            // A plaintext shorter than 15 bytes makes copyOfRange throw, which the catch below
            // turns into a null result.
            val payload = xorData.copyOfRange(0, 15)
            val signature = xorData.copyOfRange(15, xorData.size)
            val payloadHash = (sha256(payload) ?: ByteArray(16)).copyOfRange(0, 16)
            // The signature must equal the first 16 bytes of the payload's SHA-256. On a mismatch
            // caLicenseKey stays null and null is returned without a log.
            if (signature.contentEquals(payloadHash)) {
                // Payload layout: 7 flag bytes, a 4-byte customer ID and a 4-byte application ID.
                // Only flags[0] is read.
                val flags = payload.copyOfRange(0, 7)
                val customerId = payload.copyOfRange(7, 11)
                val applicationId = payload.copyOfRange(11, 15)
                // Bit 0 means production, bits 1–4 mean mapping, crowd sensing, messaging and
                // command. For example, flags[0] = 0x13 sets production, mapping and command.
                val isProduction = (flags[0].toInt() and 1) == 1
                val caLicenseKeyFlags = (flags[0] and 0xFF.toByte())
                val cuiActive = (caLicenseKeyFlags.toInt() and 0x02) == 0x02
                val crowdSensingActive = (caLicenseKeyFlags.toInt() and 0x04) == 0x04
                val messagingActive = (caLicenseKeyFlags.toInt() and 0x08) == 0x08
                val commandActive = (caLicenseKeyFlags.toInt() and 0x10) == 0x10
                if (showInfo) {
                    Timber.d("License: License Key: %s", mLicenseKey)
                    Timber.d("License: Customer ID: %s", String(customerId))
                    Timber.d("License: App ID: %s", String(applicationId))
                    Timber.d("License: Production: %b", isProduction)
                    Timber.d("License: Mapping: %b", cuiActive)
                    Timber.d("License: Crowd Sensing: %b", crowdSensingActive)
                    Timber.d("License: Messaging: %b", messagingActive)
                    Timber.d("License: Command: %b", commandActive)
                }
                caLicenseKey = CALicenseKey()
                caLicenseKey.licenseKey = mLicenseKey
                caLicenseKey.applicationId = String(applicationId)
                caLicenseKey.customerId = String(customerId)
                caLicenseKey.setIsProduction(isProduction)
                // checkSFLPermission looks these keys up by library name, and the heartbeat reads
                // "command".
                val caSflFlags = HashMap<String, Boolean>()
                caSflFlags["mapping"] = cuiActive
                caSflFlags["crowdSensing"] = crowdSensingActive
                caSflFlags["messaging"] = messagingActive
                caSflFlags["command"] = commandActive
                caLicenseKey.sflsInfo = caSflFlags
            }
            caLicenseKey
        } catch (e: Exception) {
            Timber.e(e)
            caLicenseKey
        }
    }

    /**
     * The first failure records now as the start time, and each call increments the counter.
     * Offline mode needs more than 10 failures spanning over 14 days. For example, an 11th failure
     * 15 days after the first goes offline, while an 11th failure on day 3 stays in the grace
     * period. The now > failureStartTime test rejects a clock set earlier than the start. Without
     * prefs the counter reads 0 every time, so offline mode is never reached.
     */
    internal fun handleLicenseFailure(now: Long): CAStatus {
        val failureCounter = mCAAuthenticationManagerPrefs?.getFailureCounter() ?: 0
        val failureStartTime = if (failureCounter == 0) {
            mCAAuthenticationManagerPrefs?.setFailureStartTime(now)
            now
        } else {
            mCAAuthenticationManagerPrefs?.getFailureStartTime() ?: 0L
        }

        val nextCounter = failureCounter + 1
        mCAAuthenticationManagerPrefs?.setFailureCounter(nextCounter)

        return if (nextCounter > MIN_FAILURES && now > failureStartTime && now - failureStartTime > GRACE_PERIOD_MS) {
            Timber.w("handleLicenseFailure(): entering offline mode")
            mCAAuthenticationManagerPrefs?.setOfflineMode(true)
            startOfflineModeRecheckTimer()
            CAStatus.OFFLINE_MODE_ACTIVE
        } else {
            Timber.w("handleLicenseFailure(): grace period [failure %d/%d]", nextCounter, MIN_FAILURES)
            mCAAuthenticationManagerPrefs?.setGracePeriod(true)
            // Keeps a recheck from an earlier offline phase from firing during the grace period.
            cancelOfflineModeRecheckTimer()
            CAStatus.OK
        }
    }

    /**
     * Clears all failure state and stamps lastCheckTime, which isLicenseCheckRequired uses to
     * allow only one check per calendar day.
     */
    internal fun handleLicenseSuccess(now: Long) {
        Timber.v("handleLicenseSuccess()")
        mCAAuthenticationManagerPrefs?.setOfflineMode(null)
        mCAAuthenticationManagerPrefs?.setGracePeriod(false)
        mCAAuthenticationManagerPrefs?.setFailureCounter(0)
        mCAAuthenticationManagerPrefs?.setFailureStartTime(0)
        mCAAuthenticationManagerPrefs?.setLastCheckTime(now)
        cancelOfflineModeRecheckTimer()
    }

    /**
     * At most one pending timer exists, so calls while one is armed change nothing. It fires once
     * after 7,200,000 ms on the Timer's own thread, clears the field and launches a license check.
     */
    private fun startOfflineModeRecheckTimer() {
        Timber.d("startOfflineModeRecheckTimer(): timer[%d]", OFFLINE_MODE_RECHECK_INTERVAL)
        if (mOfflineModeRecheckTimer == null) {
            val schedule = OFFLINE_MODE_RECHECK_INTERVAL
            Timer().also { mOfflineModeRecheckTimer = it }.schedule(schedule) {
                mOfflineModeRecheckTimer = null
                licenseCheckValidityJob()
            }
        }
    }

    /**
     * Cancelling also discards the pending task, so no check launches from it.
     */
    private fun cancelOfflineModeRecheckTimer() {
        Timber.d("cancelOfflineModeRecheckTimer()")
        if (mOfflineModeRecheckTimer != null) {
            mOfflineModeRecheckTimer?.cancel()
            mOfflineModeRecheckTimer = null
        }
    }

    /**
     * A check is always required on the first run (lastCheckTime 0), in the grace period or in
     * offline mode. Otherwise it is required when the calendar date differs in the default time
     * zone. For example, 23:50 then 00:10 the next day gives true, while 00:10 then 23:50 on the
     * same day gives false.
     */
    internal fun isLicenseCheckRequired(lastCheckTime: Long, now: Long): Boolean {
        val firstCheck = lastCheckTime == 0L
        val gracePeriod = isGracePeriod
        val offlineMode = isOfflineMode
        Timber.d("isLicenseCheckRequired(): firstCheck[%b], gracePeriod[%b], offlineMode[%b]", firstCheck, gracePeriod, offlineMode)

        val result = if (firstCheck || gracePeriod || offlineMode) {
            true
        } else {
            val cal1 = Calendar.getInstance().apply {
                timeInMillis = lastCheckTime
            }
            val cal2 = Calendar.getInstance().apply {
                timeInMillis = now
            }
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            Timber.d(
                "isLicenseCheckRequired(): lastCheck[%s], now[%s]",
                sdf.format(lastCheckTime),
                sdf.format(now)
            )
            cal1[Calendar.YEAR] != cal2[Calendar.YEAR] || cal1[Calendar.MONTH] != cal2[Calendar.MONTH] || cal1[Calendar.DAY_OF_MONTH] != cal2[Calendar.DAY_OF_MONTH]
        }
        Timber.d("isLicenseCheckRequired(): result[%b]", result)
        return result
    }

    /**
     * Reports a change only when both versions are known and differ, and stores the new version
     * only then. A null stored version therefore stays null through this method.
     */
    private fun isAppVersionChanged(currentVersion: String?): Boolean {
        val previousVersion = mCAAuthenticationManagerPrefs?.appVersion

        val changed = if (currentVersion != null && previousVersion != null) {
            currentVersion != previousVersion
        } else {
            false
        }

        Timber.d("isAppVersionChanged(): result[%b]", changed)
        if (changed) {
            mCAAuthenticationManagerPrefs?.setAppVersion(currentVersion)
        }
        return changed
    }

    /**
     * Runs only for a key that decodes as non-production. The cast throws ClassCastException if
     * the wrapper is any other implementation.
     */
    internal fun sandModeCheck() {
        Timber.v("sandModeCheck()")
        val key = getLicenseKey(false)
        if (key != null && !key.isProduction()) {
            (core.userInputWrapper as CAUserInputWrapperImpl).requestUserInput(appContext, 2, null, null)
        }
    }

    /**
     * The host is the last two labels of the upload host, as computed by getBaseHost.
     */
    internal fun getLicenseServerUrl(): String {
        return "https://v.${getBaseHost()}"
    }

    /**
     * A missing key, an absent flag and a false flag all give NOT_SUPPORTED.
     */
    private fun checkSFLPermission(libraryInterface: LibraryInterface): CAStatus {
        var isSupported = CAStatus.NOT_SUPPORTED
        val licenseKey = getLicenseKey(false)
        if (licenseKey == null) {
            Timber.d(
                "checkSFLPermission(): license key missing - library[%s], isSupported[%s]",
                libraryInterface.name,
                isSupported
            )
            return isSupported
        }
        val sflInfo: Map<String, Boolean> = licenseKey.sflsInfo
        val name = libraryInterface.name
        val result = sflInfo[name]
        if (result != null && result) {
            isSupported = CAStatus.OK
        }
        Timber.d("checkSFLPermission(): library[%s], isSupported[%s]", libraryInterface.name, isSupported)
        return isSupported
    }

    /**
     * Every return to the foreground runs sandModeCheck. In the grace period it also starts
     * another license check. Going to the background does nothing.
     */
    internal val mCAActivityObserver = object : CAActivityObserver {
        override fun onForegroundMode() {
            sandModeCheck()
            if (isGracePeriod) {
                Timber.d("onForegroundMode(): grace period")
                licenseCheckValidityJob()
            }
        }

        override fun onBackgroundMode() = Unit
    }

    internal val mOnDataTypeListener: OnDataTypeListener = OnDataTypeListener { core.administrativeDataType }

    /**
     * Returns null on the listed crypto exceptions, for example BadPaddingException when the
     * padding of the last block is invalid. Any other exception propagates to getLicenseKey's
     * catch.
     */
    private fun decrypt(
        encryptedData: ByteArray,
        input: String,
        vector: ByteArray?
    ): ByteArray? {
        val key = SecretKeySpec(input.toByteArray(), "AES")
        var resultData: ByteArray? = null
        try {
            val cipher: Cipher =
                Cipher.getInstance(LICENSE_KEY_CIPHER_ALGORITHM)
            cipher.init(Cipher.DECRYPT_MODE, key, IvParameterSpec(vector))
            resultData = cipher.doFinal(encryptedData)
        } catch (e: NoSuchAlgorithmException) {
            Timber.e(e)
        } catch (e: InvalidAlgorithmParameterException) {
            Timber.e(e)
        } catch (e: BadPaddingException) {
            Timber.e(e)
        } catch (e: IllegalBlockSizeException) {
            Timber.e(e)
        } catch (e: InvalidKeyException) {
            Timber.e(e)
        } catch (e: NoSuchPaddingException) {
            Timber.e(e)
        }
        return resultData
    }

    /**
     * Keeps the last two dot-separated labels, so "api.eu.host.tld" gives "host.tld". A host with
     * a single label gets the fixed fallback.
     */
    private fun getBaseHost(): String {
        val parts = (connectionManager.getUploadHost() ?: "in.service.example").split("\\.".toRegex()).toTypedArray()
        return if (parts.size >= 2) parts[parts.size - 2] + "." + parts[parts.size - 1] else "service.example"
    }

    /**
     * When offline, the listener is called at once with nulls and nothing is uploaded. Otherwise a
     * new snapshot is built and uploaded only if it differs from the stored one or the last
     * successful heartbeat is over a day old.
     */
    private fun sendHeartbeatRequest(resultListener: OnCARequestResultListener) {
        if (isOfflineMode) {
            resultListener.onRequestResultReady(null, null)
            return
        }

        val lastData : CASystemStatisticUploadData? = mCAAuthenticationManagerPrefs?.systemStatisticUploadData
        val currentData = CASystemStatisticUploadData()
        val keyData = getLicenseKey(false)
        val key = keyData?.licenseKey
        currentData.licenseKey = key
        currentData.os = "android"
        currentData.osVersion = Build.VERSION.RELEASE
        currentData.userId = userId
        currentData.setToken(connectionManager.getPushToken())

        keyData?.let {
            currentData.setCommandEnabled(it.sflsInfo[ "command"] ?: false)
        }

        // Stored before the comparison, so the next call compares against this snapshot even if
        // this upload fails.
        mCAAuthenticationManagerPrefs?.systemStatisticUploadData = currentData

        if (lastData != null && lastData == currentData && !isHeartbeatOlderThanOneDay()) {
            Timber.v("sendStatistics unchanged()")
            resultListener.onRequestResultReady(null, null)
        } else {
            Timber.v("sendStatistics changed()")
            val heartbeatRequest = CAHeartbeatUploadRequest(mSystemStatisticsUploadUrl, currentData)
            connectionManager.addCAExternalRequest(heartbeatRequest, resultListener)
        }
    }

    /**
     * Bridges the callback form. The listener resumes the continuation with the response, which is
     * null for the offline and unchanged paths.
     */
    internal suspend fun sendHeartbeatRequest(): CAResponse? = suspendCoroutine { continuation ->
        sendHeartbeatRequest(OnCARequestResultListener { _, response -> continuation.resume(response) })
    }

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms. With no stored time, 0 is used, so the result is true.
     */
    private fun isHeartbeatOlderThanOneDay(): Boolean {
        return (System.currentTimeMillis() - (mCAAuthenticationManagerPrefs?.getLastHeartbeatTime() ?: 0L)) > 1000 * 60 * 60 * 24
    }

    /**
     * Runs the worker every 24 hours, only with a connected network. KEEP leaves an existing work
     * entry with this unique name in place, so repeated calls do not reset its schedule.
     */
    internal fun scheduleDailyHeartbeatRequest() {
        val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

        val heartbeatWorkRequest = PeriodicWorkRequest.Builder(CAHeartbeatRequestWorker::class.java, 24, TimeUnit.HOURS)
            .setConstraints(constraints)
            .addTag("sis_gpl_heartbeat_worker")
            .build()

        WorkManager.getInstance(appContext).enqueueUniquePeriodicWork("sis_gpl_heartbeat_worker", ExistingPeriodicWorkPolicy.KEEP, heartbeatWorkRequest)
    }

    /**
     * Records the time only for a response without an exception. The null responses from the
     * offline and unchanged paths record nothing, so a day after the last real upload a send is
     * forced.
     */
    private val mCAStatisticResultListener = OnCARequestResultListener { request, response ->
        if (response != null) {
            if (response.hasException()) {
                Timber.e(response.exception)
            } else {
                mCAAuthenticationManagerPrefs?.setLastHeartbeatTime(System.currentTimeMillis())
            }
        }
    }

    /**
     * Returns the 32-byte digest, of which callers keep the first 16 bytes, or null if SHA-256 is
     * unavailable.
     */
    private fun sha256(input: ByteArray?): ByteArray? {
        var sha256: ByteArray? = null
        try {
            val messageDigest: MessageDigest = MessageDigest
                .getInstance("SHA-256")
            messageDigest.update(input)
            sha256 = messageDigest.digest()
        } catch (e: NoSuchAlgorithmException) {
            Timber.e(e)
        }
        return sha256
    }
}
