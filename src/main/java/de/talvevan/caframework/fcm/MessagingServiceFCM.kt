/*
 * Receives Firebase Cloud Messaging pushes, accepts only those whose "type" data value is one of
 * four known codes, and dispatches each to update requests, user-input requests, subclass hooks or
 * a push verification call. If CAManager is not initialized yet, processing is handed to the
 * initialization callback instead of running at once. Update requests are launched as coroutines
 * on the injected dispatcher, Dispatchers.IO by default, so message handling does not wait for
 * them.
 */
package de.talvevan.caframework.fcm

import android.app.Application
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.userInput.CAUserInputRequest
import de.talvevan.caframework.userInput.CAUserInputWrapperImpl
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Service for handling Firebase Cloud Messages.
 *
 * Subclasses can override [initMessaging], [initCommand] and [initCrowd]
 * to react to the corresponding push message types.
 */
open class MessagingServiceFCM(val dispatcher: CoroutineDispatcher = Dispatchers.IO) : TokenListenerServiceFCM() {

    companion object {
        /**
         * These codes are matched against the string value stored under DATA_TYPE in the message
         * data.
         */
        private const val PUSH_SCHEDULE = "1"
        private const val PUSH_MESSAGES = "2"
        private const val PUSH_PROXIMITY_KEY_UPDATE = "3"
        private const val PUSH_VERIFICATION = "4"
        private const val DATA_TYPE: String = "type"
        private const val CONFIRMATION_TOKEN = "confirmationToken"
    }

    /**
     * Returns true only for the four known type codes; empty data, a missing type key, any other
     * value, or an exception while reading yields false.
     */
    private fun isSupported(remoteMessage: RemoteMessage): Boolean {
        if (remoteMessage.data.isNotEmpty()) {
            try {
                if (remoteMessage.data.containsKey(DATA_TYPE)) {
                    when (remoteMessage.data[DATA_TYPE] ?:"") {
                        PUSH_SCHEDULE,
                        PUSH_MESSAGES,
                        PUSH_PROXIMITY_KEY_UPDATE,
                        PUSH_VERIFICATION ->
                            return true
                        else -> return false
                    }
                } else
                    return false
            } catch (e : Exception) {
                Timber.e(e)
                return false
            }
        }
        return false
    }

    private fun processResponse(dataType: String?, application: Application, confirmationToken: String?) {
        /* Unwrap messages types */
        Timber.v("FCM processing type ")

        // PUSH_VERIFICATION has no branch here; it is handled separately after the when, and an
        // unknown type falls through both.
        when (dataType) {
            PUSH_SCHEDULE -> {
                /* crowd sensing session */
                Timber.v("FCM: Crowd Sensing session")

                requestUpdate()

                // request user input of type 5
                (CAManager.userInputWrapper as CAUserInputWrapperImpl).requestUserInput(application,
                    CAUserInputRequest.MGR_PUSH_SCHEDULE, null, null)

                // Schedule pushes run both the command and crowd hooks, in that order, after the
                // update and user-input requests.
                initCommand(application)
                initCrowd(application)
            }
            PUSH_MESSAGES -> {
                Timber.v("FCM: Normal type ")

                requestUpdate()

                // request user input of type 4
                (CAManager.userInputWrapper as CAUserInputWrapperImpl).requestUserInput(application,
                    CAUserInputRequest.MGR_PUSH_MESSAGE, null, null)
                initMessaging(application)
            }
            PUSH_PROXIMITY_KEY_UPDATE -> {
                /* only request updates */
                Timber.v("FCM: Proximity key update ")
                requestUpdate()
            }
        }

        // Verification needs the token from the message; without it only an error is logged and
        // nothing is sent.
        if (PUSH_VERIFICATION == dataType && confirmationToken != null) {
            Timber.v("FCM: Verification ")
            CAManager.connectionManager?.sendPushVerification(confirmationToken)
        } else if (PUSH_VERIFICATION == dataType) {
            Timber.e("Error sending push verification request. Missing confirmationToken.")
        }
    }

    /**
     * Each call creates a new CoroutineScope; callers ignore the returned Job, so processResponse
     * continues without waiting for the update.
     */
    private fun requestUpdate(): Job {
        // request an immediate update from the connection manager
        return CoroutineScope(dispatcher).launch {
            CAManager.connectionManager?.requestUpdateImmediately()
        }
    }

    private fun unwrapMessage(remoteMessage: RemoteMessage, application: Application) {
        if (isSupported(remoteMessage)) {
            var dataType: String? = null
            var confirmationToken: String? = null
            if (remoteMessage.data.isNotEmpty()) {
                dataType = remoteMessage.data[DATA_TYPE]
                confirmationToken = remoteMessage.data[CONFIRMATION_TOKEN]
            }
            // When the manager is not OK, processing waits for the initialization callback, so the
            // values read above are captured for later use.
            if (CAManager.isInitialized() != CAStatus.OK) {
                CAManager.initialize(application) {
                    processResponse(dataType, application, confirmationToken)
                }
            } else {
                processResponse(dataType, application, confirmationToken)
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Timber.v("FCM on MessageReceived")
        // The service's own Application is passed on for manager initialization and for the
        // user-input and hook calls.
        unwrapMessage(remoteMessage, application)
    }

    // Override these methods in a subclass to react to the corresponding push message types
    open fun initMessaging(application: Application) = Unit
    /**
     * These hooks do nothing by default.
     */
    open fun initCommand(application: Application) = Unit
    open fun initCrowd(application: Application) = Unit
}
