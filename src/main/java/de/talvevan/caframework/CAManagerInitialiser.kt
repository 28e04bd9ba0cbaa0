package de.talvevan.caframework

import android.content.Context
import kotlin.coroutines.suspendCoroutine

/**
 * Turns the listener-based CAManager.initialize into a suspend call. The caller stays suspended
 * until the wrapped continuation is resumed.
 */
class CAManagerInitialiser {

    companion object {

        /**
         * Initialize the CAManager.
         *
         * @param appContext The application context.
         * @return A [CAStatus] representing the status of initialisation.
         */
        @JvmStatic
        suspend fun initialise(appContext: Context): CAStatus = suspendCoroutine { continuation ->
            CAManager.initialize(
                appContext,
                InitializationResumeListener(continuation)
            )
        }

    }

}
