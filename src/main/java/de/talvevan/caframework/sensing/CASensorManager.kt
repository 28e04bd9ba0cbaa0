package de.talvevan.caframework.sensing

import com.google.android.gms.maps.model.LatLng
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.LibraryInterface
import de.talvevan.caframework.OnCASensorManagerLocationListener
import de.talvevan.caframework.OnInitializationDoneListener
import de.talvevan.caframework.geofence.CAGeofenceListener
import de.talvevan.caframework.geofence.CAGeofenceManager
import de.talvevan.caframework.geofence.model.CAGeofence
import de.talvevan.caframework.gpl.sensormanager.CALocationUtils
import de.talvevan.caframework.gpl.sensormanager.CAZoneSpec

/**
 * Also a LibraryInterface, so it can be passed wherever a module is expected.
 */
abstract class CASensorManager : LibraryInterface {

    /**************************************************************************************/
    /* **********************************  Constants   ************************************* */
    /**************************************************************************************/

    companion object {

        /**
         * Mode names as plain strings; they must match exactly where compared.
         */
        const val MODE_EVENT = "event"
        const val MODE_GEOFENCE = "geofence"
        const val MODE_MOBILITY = "mobility"

        /**************************************************************************************/
        /* ***********************************  Methods   ************************************** */
        /**************************************************************************************/

        /**
         * Method to check if user is in a particular geofence, based on user's current location
         *
         * @param zones User is bounded within this zone
         * @param point Location of the user
         * @return True if user is in zone, else, false
         */
        @JvmStatic
        fun isLocationInsideZone(zones: List<CAZoneSpec>, point: LatLng): Boolean {
            // Callable from Java as a static method; the hit test itself lives in CALocationUtils.
            return CALocationUtils.isHit(zones, point)
        }
    }

    /**************************************************************************************/
    /* ********************************  Public Methods   *********************************** */
    /**************************************************************************************/

    abstract val geofenceManager: CAGeofenceManager?

    /**
     * Returns the listener stored by setLocationSensingStateChangeListener.
     */
    abstract fun getLocationSensingStateChangeListener(): LocationSensingStateChangeListener?

    /**
     * Method to get the provider for given sensing modality
     * @param sensingModality
     */
    abstract fun getProviderForSensingModality(sensingModality: CASensorManagerSensingModality): String

    /**
     * Sensing state is tracked per module, so two modules can report different states.
     */
    abstract fun getSensingStateForModule(module: LibraryInterface): LocationSensingState

    abstract fun getSensorStatus(sensingModality: CASensorManagerSensingModality): CAStatus

    /**
     * @param onInitializationDoneListener
     * This method is used for initialize method
     */
    abstract fun initialize(onInitializationDoneListener: OnInitializationDoneListener?)

    /**
     * Same signature as LocationSensingStateChangeListener.onStateChanged, so an implementation
     * can forward to it.
     */
    abstract fun onStateChanged(state: de.talvevan.caframework.sensing.LocationSensingState, module: LibraryInterface)

    /**
     * Accepts lists of any CAGeofence subtype; the outcome is reported through CAStatus, not
     * thrown.
     */
    abstract fun registerGeofenceListener(geofenceListener: CAGeofenceListener, geofences: List<out CAGeofence>): CAStatus

    /**
     * Method to register a listener for getting location updates.
     * @param qosParams specification required for context manager
     * @param listener callback
     */
    abstract fun registerLocationListener(qosParams: CASensorManagerQoSParams, listener: OnCASensorManagerLocationListener): CAStatus

    abstract fun setLocationSensingStateChangeListener(listener: de.talvevan.caframework.sensing.LocationSensingStateChangeListener)

    /**
     * Method to unregister the geofence listener
     */
    abstract fun unregisterGeofenceListener(geofenceListener: CAGeofenceListener): CAStatus

    /**
     * Method to unregister the location listener
     */
    abstract fun unregisterLocationListener(listener: OnCASensorManagerLocationListener): CAStatus

    /**
     * Tells whether this listener is still registered for location updates.
     */
    abstract fun hasActiveSubscription(listener: OnCASensorManagerLocationListener): Boolean
}
