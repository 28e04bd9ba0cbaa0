package de.talvevan.caframework.gpl.authenticationmanager.userRegistrar

import android.content.Context

import com.google.gson.Gson

import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.gpl.connectionmanager.CAConnectionManager
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CARequest
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CAResponse
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.OnCARequestResultListener
import de.talvevan.caframework.storage.CAStorageManager
import de.talvevan.caframework.storage.user.CAUserRecord

import dev.turingcomplete.kotlinonetimepassword.HmacAlgorithm
import dev.turingcomplete.kotlinonetimepassword.TimeBasedOneTimePasswordConfig
import dev.turingcomplete.kotlinonetimepassword.TimeBasedOneTimePasswordGenerator

import java.security.MessageDigest
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.concurrent.TimeUnit

import kotlin.coroutines.resume
import kotlin.math.abs

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import org.apache.commons.codec.binary.Base64

import timber.log.Timber

const val secretSharedPreferencesKey = "kCARegistrationKey"

/**
 * Helper class, which is responsible for getting new user ids and managing them.
 *
 * @param context The android [Context].
 * @param dispatcher The dispatcher used for loading user data in the background.
 */
open class CAUserRegistrar(
	val context: Context,
	val connectionManager: CAConnectionManager,
	val licenseKey: String,
	private val registrationKey: String? = null,
	internal val storageManager: CAStorageManager,
	private val dispatcher: CoroutineDispatcher = Dispatchers.IO
) {

	internal var userId: String? = null
	internal var lastUserRecord: CAUserRecord? = null
	private var totpSecret: String? = null
	private var rotationPeriod: Long? = null

	/** Indicates if the user should be rotated based on the given date and the configured rotation period. */
	fun shouldRotateUserId(lastRotationTime: Long): Boolean {
		// Measures age from 05:00:00 local time on the day of lastRotationTime, not from the exact
		// timestamp. Example: a record created Monday 23:00 with a 7-day period rotates after next
		// Monday 05:00.
		val calendar: Calendar = GregorianCalendar()
		calendar.timeInMillis = lastRotationTime
		calendar[Calendar.HOUR_OF_DAY] = 5
		calendar[Calendar.MINUTE] = 0
		calendar[Calendar.SECOND] = 0
		// abs() also counts a reference time in the future. Example: a record created at 02:00 has
		// a reference of 05:00 that same day.
		val timeSinceCreation = abs(System.currentTimeMillis() - calendar.timeInMillis)
		val shouldRotate = timeSinceCreation > getRotationPeriod()
		Timber.v("Should rotate (" + shouldRotate + ") user: " + getUserId() + " createdAt: " + Date(lastRotationTime) + " rotationPeriod: " + getRotationPeriod() + " diff: " + timeSinceCreation)
		return shouldRotate
	}

	/** Requests a registration from the server and read response data. */
	private suspend fun performRegistrationRequest(): CAUserRegistrationResponse.CARegistrationResult? {
		// Resumes with null when no request can be built or the response is not a
		// CAUserRegistrationResponse.
		return suspendCancellableCoroutine { continuation ->
			val request = createRegistrationRequest()
			if (request == null) {
				Timber.e("Registration error: Could not create registration request.")
				continuation.resume(null)
				return@suspendCancellableCoroutine
			}
			connectionManager.addCAExternalRequest(request, object : OnCARequestResultListener {
				override fun onRequestResultReady(request: CARequest?, response: CAResponse?) {
					if (response is CAUserRegistrationResponse) {
						continuation.resume(handleRegistrationResponse(response))
					} else {
						continuation.resume(null)
					}
				}
			})
		}
	}

	/**
	 * lastUserRecord loads in the background; until it arrives, getOrLoadUserId reads it from storage.
	 */
	init {
		CoroutineScope(dispatcher).launch {
			lastUserRecord = loadUserRecord()
		}
		CoroutineScope(dispatcher).launch { LastUserRecordObserver(this@CAUserRegistrar).observe() }
		// A registrationKey passed in replaces the stored secret on every construction.
		registrationKey?.let { setOtpSecret(it) }
	}

	internal open suspend fun loadUserIds(localTag: String): MutableList<String> {
		return storageManager.getUserIdsByLocalTAG(createHashedTag(localTag))
	}

	internal open suspend fun loadUserIds(): MutableList<String> {
		return storageManager.getUserIds()
	}

	internal open suspend fun clearUserIds() {
		storageManager.deleteUserRecords()
	}

	internal open suspend fun clearUserIdsByLocalTag(localTag: String) {
		storageManager.deleteUserRecordsByLocalTag(createHashedTag(localTag))
	}

	/** Creates a registration request. Will return null if there is no upload url available in the [connectionManager]. */
	private fun createRegistrationRequest(): CAUserRegistrationRequest? {
		val uploadHost = connectionManager.getUploadHost() ?: return null
		val url = "https://$uploadHost/register"
		Timber.v("Registering to $url")
		val customData = Gson().toJson(mapOf("licenseKey" to licenseKey))
		val request = CAUserRegistrationRequest(customData = customData, server = url)

		// The Bearer header is added only when a secret is known; otherwise the request has no
		// Authorization header.
		getOtpSecret()?.run {
			val generatedOtpToken = generateTotp(this)
			Timber.v("Generated totp.")
			request.addHeader("Authorization", "Bearer $generatedOtpToken")
		}
		return request
	}

	private fun decodeSecret(base64Secret: String): ByteArray {
		val base64 = Base64()
		return base64.decode(base64Secret.toByteArray(charset("UTF-8")))
	}

	/**
	 * android.util.Base64.DEFAULT appends a line break, so 32 digest bytes become 44 characters
	 * plus a newline. Storing and querying must use this same encoding to match.
	 */
	private fun createHashedTag(localTag: String = connectionManager.getLocalTAG()): String {
		val data = localTag.toByteArray(Charsets.UTF_8)
		val digest = MessageDigest.getInstance("SHA-256").digest(data)
		return android.util.Base64.encodeToString(digest, android.util.Base64.DEFAULT)
	}

	/** Returns the registration result contained in the response. */
	private fun handleRegistrationResponse(registrationResponse: CAUserRegistrationResponse): CAUserRegistrationResponse.CARegistrationResult? {
		return registrationResponse.registrationResult
	}

	open suspend fun loadUserId(): String? {
		return storageManager.getCurrentUserId()
	}

	internal open suspend fun loadUserRecord(): CAUserRecord? {
		return storageManager.getCurrentUserRecord()
	}

	/** Requests a new user id from the server and stores it. */
	internal suspend fun forceUserIdRotation(): CAStatus = rotateId()

	/**
	 * On a null result, neither the user id nor the secret is changed. The id is stored before the
	 * secret is replaced.
	 */
	private suspend fun rotateId(): CAStatus {
		val registrationResult = performRegistrationRequest()
		if (registrationResult == null) {
			Timber.e("Error performing registration. Missing result.")
			return CAStatus.GENERAL_ERROR
		}
		setUserId(registrationResult.userId)
		// Override the current secret with the one handed out by the server
		setOtpSecret(registrationResult.otpSecret)
		return CAStatus.OK
	}

	/** Generates a TOTP (time based one-time password) from the given base64 encoded secret. */
	fun generateTotp(secret: String, timestamp: Long = System.currentTimeMillis()): String {
		val key = decodeSecret(secret)
		// The server must use the same settings: 30-second steps, 8 digits, HMAC-SHA256.
		// Timestamps 0 to 29999 ms give the same code.
		val generator = TimeBasedOneTimePasswordGenerator(
			key,
			TimeBasedOneTimePasswordConfig(timeStep = 30, timeStepUnit = TimeUnit.SECONDS, codeDigits = 8, hmacAlgorithm = HmacAlgorithm.SHA256)
		)
		return generator.generate(timestamp)
	}

	/** Attempts to load a user id from the storage. If no user id exists or the current one is due for rotation it will call [rotateId] to get a new user id. */
	private suspend fun getOrLoadUserId(): CAStatus {
		// The in-memory id may still be loading, so storage is read directly when it is null.
		var id = getUserId()
		if (id == null) {
			id = loadUserId()
		}
		val lastUserRecord = this.lastUserRecord ?: loadUserRecord()
		val shouldRotate = if (lastUserRecord != null) {
			shouldRotateUserId(lastUserRecord.createdAt)
		} else {
			false
		}
		// Validate and create a new user id only if needed
		return if (id == null || shouldRotate) {
			// Create a new user id
			rotateId()
		} else {
			CAStatus.OK
		}
	}

	open suspend fun storeUserId(userId: String) {
		storageManager.storeUserId(userId, createHashedTag())
	}

	open fun loadTotpSecret(): String? {
		return context.getSharedPreferences("ca_user_data", Context.MODE_PRIVATE).getString(secretSharedPreferencesKey, null)
	}

	internal open fun storeUserIdRotationPeriod(rotationPeriod: Long) {
		context.getSharedPreferences("ca_user_data", Context.MODE_PRIVATE).edit().putLong(rotationPeriodSharedPreferencesKey, rotationPeriod).apply()
	}

	internal open fun isUserIdRotationPeriodStored(): Boolean {
		return context.getSharedPreferences("ca_user_data", Context.MODE_PRIVATE).contains(rotationPeriodSharedPreferencesKey)
	}

	internal open fun restoreUserIdRotationPeriod(): Long {
		return context.getSharedPreferences("ca_user_data", Context.MODE_PRIVATE).getLong(rotationPeriodSharedPreferencesKey, defaultRotationPeriod)
	}

	/** Generates a One Time Password token from the stored secret, which can be used for authorization at the server. */
	internal fun getTotp(): String? {
		return getOtpSecret()?.let { generateTotp(it) }
	}

	/**
	 * Caches the preference value; while it is null, every call reads preferences again.
	 */
	fun getOtpSecret(): String? {
		if (totpSecret == null) {
			totpSecret = loadTotpSecret()
		}
		return totpSecret
	}

	fun setOtpSecret(secret: String?) {
		// Memory is updated at once, while apply() writes preferences asynchronously. A null
		// secret removes the preference key.
		totpSecret = secret
		storeTotpSecret(secret)
	}

	open fun storeTotpSecret(totp: String?) {
		context.getSharedPreferences("ca_user_data", Context.MODE_PRIVATE).edit().putString(secretSharedPreferencesKey, totp).apply()
	}

	fun getRotationPeriod(): Long {
		// Resolves in order: cache, stored value, then the 7-day default (604,800,000 ms). The
		// default is cached but never persisted.
		rotationPeriod?.run { return this }
		if (isUserIdRotationPeriodStored()) {
			rotationPeriod = restoreUserIdRotationPeriod()
			return rotationPeriod!!
		}
		rotationPeriod = defaultRotationPeriod
		return defaultRotationPeriod
	}

	fun setRotationPeriod(value: Long) {
		rotationPeriod = value
		storeUserIdRotationPeriod(value)
	}

	/**
	 * Returns the cached id. When none is cached, starts a background load and returns null, so
	 * only a later call sees the loaded id.
	 */
	fun getUserId(): String? {
		if (userId == null) {
			CoroutineScope(dispatcher).launch {
				userId = loadUserId()
			}
		}
		return userId
	}

	suspend fun setUserId(userId: String) {
		storeUserId(userId)
		this.userId = userId
		lastUserRecord = loadUserRecord()
	}

	suspend fun validateUserId(): CAStatus {
		return getOrLoadUserId()
	}

	companion object {
		private val rotationPeriodSharedPreferencesKey = "kCAUserIdRotationPeriod"
		val defaultRotationPeriod = TimeUnit.DAYS.toMillis(7)
	}

}
