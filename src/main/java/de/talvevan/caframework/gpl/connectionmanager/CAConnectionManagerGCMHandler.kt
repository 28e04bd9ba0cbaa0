package de.talvevan.caframework.gpl.connectionmanager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Build

import com.google.firebase.messaging.FirebaseMessaging

import de.talvevan.caframework.gpl.authenticationmanager.CAAuthenticationManager

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import timber.log.Timber

/**
 * Keeps the push token in memory and in private preferences, and sends a heartbeat whenever a new
 * token is received or verified.
 */
class CAConnectionManagerGCMHandler(private var authenticationManager: CAAuthenticationManager, context: Context) {

    private val mContext: Context

    /**
     * Registers a receiver that picks up newly available push tokens.
     * @param context context whose application context is used.
     * @param authenticationManager the AuthenticationManager used to send heartbeats.
     */
    init {
        // The application context is kept so the receiver and preferences do not hold on to a
        // shorter-lived component passed in.
        mContext = context.applicationContext
        val intentFilter = IntentFilter()
        intentFilter.addAction(BROADCAST_TOKEN)
        val broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Timber.d("PUSH: broadcast received from FCM, new Token available")
                // getStringExtra returns null when the extra is absent, and the setter then
                // removes the stored token.
                pushToken = intent.getStringExtra(TOKEN_DATA)
                // The heartbeat is sent after the token is stored, so it reports the new value.
                this@CAConnectionManagerGCMHandler.authenticationManager.sendHeartbeat()
            }
        }
        // Context.RECEIVER_NOT_EXPORTED exists only from API 33, hence the version check.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // For Android 13 or later register with the flag RECEIVER_NOT_EXPORTED.
            mContext.registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // Earlier, only senders holding the app's own signature permission reach the receiver.
            mContext.registerReceiver(broadcastReceiver, intentFilter, mContext.packageName + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
        }
    }

    /**
     * Compares the persisted push token with the current one, stores the current one and sends a heartbeat.
     */
    internal suspend fun performPushVerification() {

        Timber.d("PUSH: performPushVerification()")

        // prepare prefs
        val prefs = Prefs()


        val savedPushToken = prefs.getRegistrationId()
        Timber.d("Persisted push token: $savedPushToken")

        // Suspends until Firebase reports the token. A failure is thrown out of this function and
        // the heartbeat below is skipped.
        val token = retrievePushToken()
        Timber.d("Current push token: $token")
        if (savedPushToken != null && token != savedPushToken) {
             prefs.setRegistrationId(savedPushToken)
        }
        // Assigning through the setter persists the current token, replacing whatever the branch
        // above stored.
        pushToken = token

        // send latest push status to server
        authenticationManager.sendHeartbeat()

    }

    /**
     * Retrieves the current push token from Firebase Messaging.
     */
    private suspend fun retrievePushToken(): String = suspendCancellableCoroutine { continuation ->
        val firebaseMessaging = FirebaseMessaging.getInstance()
        // One token request: success resumes with the token and failure resumes with the exception.
        // No cancellation handler is registered, so a result that arrives after cancellation is dropped.
        firebaseMessaging.token
            .addOnSuccessListener { token ->
                continuation.resume(token)
            }
            .addOnFailureListener { exception ->
                continuation.resumeWithException(exception)
            }
    }

    /**
     * Null until a token is set, and the getter then falls back to preferences.
     */
    private var _pushToken: String? = null

    /**
     * Gets the currently used push token.
     * @return the push token in use, or the persisted one if none is set.
     */
    var pushToken: String?
        get() {
            val prefs = Prefs()
            // The persisted token is still returned after a process restart, before any new token
            // arrives.
            return _pushToken ?: prefs.getRegistrationId()
        }
        set(pushToken) {
            this._pushToken = pushToken
            // Null removes the key rather than storing a null string.
            Prefs().setRegistrationId(pushToken)
        }


    suspend fun verifyPushToken() {
        performPushVerification()
    }

    /**
     * Inner class because it needs mContext. Every instance opens the same preferences file by
     * name, so all instances share the same data.
     */
    inner class Prefs {

        /**
         * Application's [SharedPreferences].
         */
        private val mAppPreferences: SharedPreferences = mContext.getSharedPreferences(
            "CAConnectionManagerGCMHandler",
            Context.MODE_PRIVATE
        )

        /**
         * The key in the preferences for the push token.
         */
        private val keyRegistrationId = "KEY_REGISTRATION_ID"

        /**
         * The key in the preferences for the app version.
         */
        private val keyAppVersion = "KEY_APP_VERSION"

        /**
         * @return the stored app version, or null if none is stored.
         */
        fun getAppVersion(): Int? =
            if (mAppPreferences.contains(keyAppVersion)) mAppPreferences.getInt(keyAppVersion, Int.MIN_VALUE) else null

        /**
         * @return the stored push token.
         */
        fun getRegistrationId(): String? = mAppPreferences.getString(keyRegistrationId, null)

        /**
         * Stores the app version.
         * @param appVersion the app version code.
         */
        fun setAppVersion(appVersion: Int): Boolean {
            val editor = mAppPreferences.edit()
            editor.putInt(keyAppVersion, appVersion)
            // commit writes synchronously and reports success, which apply would not do.
            return editor.commit()
        }

        fun setRegistrationId(registrationId: String?): Boolean {
            val editor = mAppPreferences.edit()
            if (registrationId == null) {
                editor.remove(keyRegistrationId)
            } else {
                editor.putString(keyRegistrationId, registrationId)
            }
            return editor.commit()
        }
    }

    companion object {

        /**
         * Broadcast action notifying that a new push token is available.
         */
        const val BROADCAST_TOKEN = "de.talvevan.caframework.token"

        /**
         * Intent extra holding the new push token.
         */
        const val TOKEN_DATA = "DATA"
    }
}
