package de.talvevan.caframework.sfl.motionclassifier

import android.content.Context
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.LibraryInterface
import de.talvevan.caframework.LibraryType
import de.talvevan.caframework.geofence.CAGeofenceManager
import de.talvevan.caframework.sfl.motionclassifier.storage.CAClassificationEvent
import de.talvevan.caframework.sfl.motionclassifier.storage.CATransportationMode
import de.talvevan.caframework.sfl.motionclassifier.tripleg.CATripleg
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import timber.log.Timber

abstract class CAMotionClassifier : LibraryInterface {

    override fun getName(): String {
        return "CLASSIFIER"
    }

    /**
     * Stays NOT_INITIALIZED until initialize() copies the status reported by the framework
     * initializer.
     */
    var initialisationStatus: CAStatus = CAStatus.NOT_INITIALIZED

    override fun isInitialized(): CAStatus {
        return initialisationStatus
    }

    /**
     * Notifies about detected mode-of-transport changes
     * This function will be called every time, the user switches the mode of Transport. That event will be pushed to the interface.
     * It returns a detailed classification event with detailed telemetry/geodata information and a Tripleg object. Transport mode changes are always returned as an event.
     * The implementation of this has to be provided by the external application.
     */
    abstract var classificationEventListener: ((CAClassificationEvent, CATripleg?) -> Unit)?

    /**
     * Return transportation mode history
     *
     * @param from Minimum epoch timestamp in ms from when data is requested
     * @param to Time up to where data is requested
     * @return The triplegs during the given timeframe.
     */
    abstract suspend fun getTriplegs(
        from: Long, to: Long
    ): List<CATripleg>

    abstract suspend fun getTriplegsByLocalTag(
        localTag: String, from: Long, to: Long
    ): List<CATripleg>

    abstract suspend fun deleteTriplegs(
        from: Long,
        to: Long
    )

    @Deprecated("Event persistence removed. Stubs will be removed soon.")
    abstract suspend fun allEvents(): List<CAClassificationEvent>

    @Deprecated("Event persistence removed. Stubs will be removed soon.")
    abstract suspend fun getEvents(from: Long, to: Long): List<CAClassificationEvent>

    @Deprecated("Event persistence removed. Stubs will be removed soon.")
    abstract suspend fun getEventsByLocalTag(localTag: String, from: Long, to: Long): List<CAClassificationEvent>

    @Deprecated("Event persistence removed. Stubs will be removed soon.")
    abstract suspend fun injectClassificationEvent(event: CAClassificationEvent)

    @Deprecated("Event persistence removed. Stubs will be removed soon.")
    abstract suspend fun deleteEvent(event: CAClassificationEvent)

    override fun getLibraryType(): LibraryType {
        return LibraryType.SFL
    }

    /**
     * This function is used to enable the classification. After being enabled the interface needs to start to send those notifications.
     * @return Whether enabling the motion classifier was successful.
     */
    abstract fun enable(): CAStatus

    /**
     * This function is used to disable the classification. After being disabled the interface needs to stop triggering a notification to the external component.
     * @return Whether disabling the motion classifier was successful.
     */
    abstract fun disable(): CAStatus

    /**
     * This function is used to query the current status of the classification.
     * @return Whether the classification is active or not.
     */
    abstract fun isEnabled(): Boolean

    /**
     * Updates the carbon emission of a transport mode.
     */
    abstract fun updateCarbonEmission(forTransportMode: CATransportationMode, value: Double)

    abstract suspend fun wipeUserData(localTag: String = "defaultTAG")

    /**
     * A call with no arguments resolves to this overload, not to the default localTag above.
     */
    abstract suspend fun wipeUserData()

    /**
     * Removes all stored motion data, of every user.
     */
    abstract suspend fun clearAllData()

    internal abstract val geofenceManager: CAGeofenceManager?

    companion object {

        /**
         * Volatile so that a reference set in initialize() or cleared in release() is seen by
         * every thread.
         */
        @Volatile
        internal var instance: CAMotionClassifier? = null

        fun getInstance(): CAMotionClassifier? {
            return instance
        }

        /**
         * This function should be called asynchronically, once before all other methods.
         */
        @JvmStatic
        suspend fun initialize(applicationContext: Context): CAStatus = suspendCoroutine { continuation ->
            when (val initialized = CAManager.isInitialized()) {
                // Only a CAManager status of OK reaches this branch. Any other status resumes with
                // GENERAL_ERROR and creates no instance.
                CAStatus.OK -> {
                    val initializer = CAManager.initializer
                    if (initializer != null) {
                        Timber.d("Creating instance")
                        // The continuation resumes only inside this listener, so initialize()
                        // stays suspended until the initializer reports a status.
                        initializer.registerCAFrameworkInitializationListener { status ->
                            //Resume even if surrounding coroutine scope is already over
                            if (status == CAStatus.OK || status == CAStatus.ALREADY_INITIALIZED) {
                                // A new instance is created only for OK or ALREADY_INITIALIZED.
                                // For other statuses, any previous instance is kept.
                                instance = CAMotionClassifierImpl(applicationContext)
                            }
                            Timber.d("Initialisation status: $status")
                            // For a failing status, this marks the previous instance, if any, with
                            // that status, and the caller receives that status.
                            instance?.initialisationStatus = status
                            continuation.resume(if (status == CAStatus.ALREADY_INITIALIZED) CAStatus.OK else status)
                        }
                    } else {
                        Timber.e("Missing initializer instance.")
                        continuation.resume(CAStatus.GENERAL_ERROR)
                    }
                }

                else -> {
                    Timber.e("initialize(): CAManager not initialized [%s]", initialized)
                    continuation.resume(CAStatus.GENERAL_ERROR)
                }
            }
        }


        /**
         * Does nothing when there is no instance, either before initialize() has succeeded or
         * after release().
         */
        suspend fun wipeUserData(localTag: String = "defaultTAG") {
            instance?.wipeUserData(localTag)
        }

        suspend fun wipeUserData() {
            // Falls back to defaultTAG when the CAManager instance or its localTAG is null.
            val localTag = CAManager.instance?.localTAG ?: "defaultTAG"
            instance?.wipeUserData(localTag)
        }

        /**
         * Releases the instance before dropping the reference. After that, getInstance() returns
         * null until initialize() succeeds again.
         */
        fun release() {
            instance?.release()
            instance = null
        }
    }
}
