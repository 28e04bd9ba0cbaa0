/*
 * Declares the public face of the crowd sensing library and the static entry point that brings it
 * up. startInitialization runs initialize on the framework's coroutine scope. initialize waits for
 * the framework's initialization listener, stores optional settings in CrowdPreferences, builds
 * CACrowdSensingManagerImpl, attaches it to the core and starts it. Only after all of that does it
 * publish the manager in instance. getInstance returns that published object, and the
 * implementation's release clears it again.
 */
package de.talvevan.caframework.sfl.crowd

import android.content.Context
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.LibraryInterface
import de.talvevan.caframework.LibraryType
import de.talvevan.caframework.sfl.crowd.data.CAScheduledCrowdSession
import de.talvevan.caframework.sfl.crowd.settings.CrowdSensingManagerSettings
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Crowd sensing library: records locations inside the zones and schedules of the crowd sessions
 * that the server sends as "schedule" data, and uploads them. It is licensed as "crowdSensing".
 */
abstract class CACrowdSensingManager : LibraryInterface {

    /**
     * STREAM uploads the locations of a session as they come, BUFFER keeps them in the database
     * and uploads them in batches.
     */
    enum class UploadMode { STREAM, BUFFER }

    override fun getName(): String = NAME

    override fun getLibraryType(): LibraryType = LibraryType.SFL

    /** Sessions currently recording (in zone and in schedule). */
    abstract val activeRecordingSessions: List<CAScheduledCrowdSession>

    /** All sessions of the schedule that have a current or next schedule event. */
    abstract val allScheduledRecordingSessions: List<CAScheduledCrowdSession>

    abstract val isCrowdSensingEnabled: Boolean

    abstract fun registerOnCACrowdSFLListener(listener: OnCACrowdSFLListener)

    abstract fun unregisterOnCACrowdSFLListener(listener: OnCACrowdSFLListener)

    abstract fun enableCrowdSensing()

    abstract fun disableCrowdSensing()

    /** Deletes the locations recorded for the current local tag. */
    abstract suspend fun clearLocalCache()

    /** Clears the recorded locations, preferences and listeners and releases the library. */
    abstract suspend fun reset()

    companion object {
        internal const val NAME = "crowdSensing"

        // @Volatile, so a thread calling getInstance sees the manager stored at the end of
        // initialize and the null written by release.
        @Volatile
        internal var instance: CACrowdSensingManagerImpl? = null

        /**
         * Starts the library once the framework is initialized and reports the status: the
         * framework's status when it is not initialized, NOT_SUPPORTED when the licence does not
         * cover crowd sensing, else OK. Optional settings are stored in the crowd preferences.
         */
        fun startInitialization(
            settings: CrowdSensingManagerSettings? = null,
            callback: (CAStatus) -> Unit
        ) {
            // The callback runs inside the launched coroutine, on whatever thread caManagerScope
            // uses, not on the caller's thread.
            CAManager.caManagerScope.launch { callback(initialize(settings)) }
        }

        fun getInstance(context: Context): CACrowdSensingManager? = instance

        private suspend fun initialize(settings: CrowdSensingManagerSettings?): CAStatus {
            // A call after a successful initialization returns OK at once, and its settings are
            // not applied.
            instance?.let { return CAStatus.OK }
            // Without an initializer, the framework's current status is returned and nothing is
            // set up.
            val initializer = CAManager.initializer ?: return CAManager.isInitialized()
            // The coroutine stays suspended until InitializationDoneCallback resumes it with the
            // framework's initialization status.
            val initStatus = suspendCoroutine { continuation ->
                initializer.registerCAFrameworkInitializationListener(InitializationDoneCallback(continuation))
            }
            val core = CAManager.instance
            if (core == null || CAManager.isInitialized() != CAStatus.OK) {
                Timber.e("initialize(): CAManager not initialized [%s]", initStatus)
                // If the listener reported OK but no core is available, NOT_INITIALIZED is
                // returned instead. OK therefore only ever comes back with a started manager in
                // instance.
                return if (initStatus == CAStatus.OK) CAStatus.NOT_INITIALIZED else initStatus
            }
            val context = initializer.appContext
            // Settings go into preferences before the manager is built, because start reads the
            // upload mode and buffer interval from there.
            settings?.uploadMode?.let { CrowdPreferences.setUploadMode(context, it.toString()) }
            settings?.bufferedUploadModeMillis?.let { CrowdPreferences.setBufferInterval(context, it) }
            val manager = CACrowdSensingManagerImpl(context, core, settings?.sessionLoggingToFile ?: false)
            // When the attach status is not OK, the manager is neither started nor stored.
            // instance stays null, and a later call tries again.
            val status = core.attachSFL(manager)
            if (status != CAStatus.OK) {
                Timber.e("initialize(): crowd sensing not attached [%s]", status)
                return status
            }
            // The manager is started before it is published, so getInstance never hands out a
            // manager that has not run start.
            manager.start()
            instance = manager
            return CAStatus.OK
        }
    }
}
