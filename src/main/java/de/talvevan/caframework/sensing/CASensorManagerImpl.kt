/*
 * Keeps a set of location and geofence subscriber records and starts or stops the underlying
 * sensors through the core's foreground service manager as records come and go. A location
 * listener adds an event-mode record and ensures the single CALocationSensor is subscribed. A
 * geofence listener adds a geofence-mode record and lazily creates one shared
 * CAGeofenceLocationSensor, which is dropped once the last geofence record leaves. Fixes and
 * availability changes arrive through callbacks set in init and are passed on to the records'
 * location listeners. Every register and unregister call returns NOT_INITIALIZED until initialize
 * has reached OK, and release clears everything so initialize can run again.
 */
package de.talvevan.caframework.sensing

import android.content.Context
import android.content.IntentFilter
import android.location.Location
import android.location.LocationManager
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import de.talvevan.caframework.CAActivityObserver
import de.talvevan.caframework.CAManagerInterface
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.LibraryInterface
import de.talvevan.caframework.LibraryType
import de.talvevan.caframework.OnCASensorManagerLocationListener
import de.talvevan.caframework.OnCASensorStateChangeListener
import de.talvevan.caframework.OnInitializationDoneListener
import de.talvevan.caframework.geofence.CAGeofenceListener
import de.talvevan.caframework.geofence.CAGeofenceManager
import de.talvevan.caframework.geofence.model.CAGeofence
import de.talvevan.caframework.sensing.sensors.CAGeofenceLocationSensor
import de.talvevan.caframework.sensing.sensors.CALocationSensingStateHandler
import de.talvevan.caframework.sensing.sensors.CALocationSensor
import timber.log.Timber
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.concurrent.locks.ReentrantLock

class CASensorManagerImpl(private val context: Context, private val core: CAManagerInterface) :
    CASensorManager() {
    /**
     * One registration: either MODE_EVENT with only locationListener and qos set, or MODE_GEOFENCE
     * with only geofenceListener and geofences set. As a data class it compares by all fields, so
     * the set treats two records with equal contents as one.
     */
    data class SensorSubscriber(
        val mode: String,
        val locationListener: OnCASensorManagerLocationListener? = null,
        val geofenceListener: CAGeofenceListener? = null,

        val qos: CASensorManagerQoSParams? = null,
        val geofences: List<CAGeofence> = listOf()
    )

    /**
     * Reads through the geofence sensor, so this is null until the first geofence listener
     * registers, and null again after the last one unregisters or after release.
     */
    override val geofenceManager: CAGeofenceManager?
        get() = geofenceLocationSensor?.geofenceManager

    /**
     * The state handler decides whether the report matters. A null result forwards nothing;
     * otherwise its state and requester go to the one registered state listener, if any.
     */
    override fun onStateChanged(state: LocationSensingState, module: LibraryInterface) {
        val stateHandlerResponse = locationStateHandler.handle(state, module)

        if (stateHandlerResponse != null) {
            val sensingState = stateHandlerResponse.first
            val requester = stateHandlerResponse.second

            locationSensingStateChangeListener?.onStateChanged(sensingState, requester)
        }
    }


    /**
     * Only one listener is held; setting a new one replaces the old.
     */
    private var locationSensingStateChangeListener: LocationSensingStateChangeListener? = null

    override fun getLocationSensingStateChangeListener() = locationSensingStateChangeListener

    override fun setLocationSensingStateChangeListener(listener: LocationSensingStateChangeListener) {
        locationSensingStateChangeListener = listener
    }

    override fun getLibraryType(): LibraryType = TODO("Not yet implemented")
    override fun getName(): String? = null

    override fun getSensingStateForModule(module: LibraryInterface): LocationSensingState {
        return locationStateHandler.getSensingStateForModule(module)
    }

    fun isInBackground(): Boolean {
        return core.activityManager.isInBackground()
    }

    /**
     * CELLPHONE and WIFI both map to the network provider, so getSensorStatus reports the same
     * status for the two.
     */
    override fun getProviderForSensingModality(sensingModality: CASensorManagerSensingModality): String {
        return when (sensingModality) {
            CASensorManagerSensingModality.GPS -> LocationManager.GPS_PROVIDER
            CASensorManagerSensingModality.CELLPHONE -> LocationManager.NETWORK_PROVIDER
            CASensorManagerSensingModality.WIFI -> LocationManager.NETWORK_PROVIDER
        }
    }

    /**
     * Returns OK for both a new registration and a repeat. On a repeat (same listener in geofence
     * mode), the stored record is handed to the geofence sensor again with the geofence list it
     * was first given; the list passed here is not stored.
     */
    override fun registerGeofenceListener(geofenceListener: CAGeofenceListener, geofences: List<CAGeofence>): CAStatus {
        Timber.v("Registering geofence listener: $geofenceListener")

        if (isInitialized() != CAStatus.OK) {
            Timber.d("Cannot register geofence listener. isInitialised = ${isInitialized()}")
            return CAStatus.NOT_INITIALIZED
        }

        lateinit var geofenceSubscriber: SensorSubscriber

        synchronized(this.subscribersAccessLock) {
            try {
                // first throws NoSuchElementException when nothing matches, and that exception
                // selects the path that creates and stores a new record.
                geofenceSubscriber = this.subscribers.first { it.geofenceListener == geofenceListener && it.mode == MODE_GEOFENCE }

                Timber.e("Already subscribed. listener: $geofenceListener")
            } catch (e: NoSuchElementException) {
                geofenceSubscriber = SensorSubscriber(mode = MODE_GEOFENCE, geofenceListener = geofenceListener, geofences = geofences)
                this.subscribers.add(geofenceSubscriber)
            }

            // Called while the monitor is held, the same one that unregister and release hold when
            // they set the geofence sensor back to null.
            this.subscribeToGeofenceLocationSensor(geofenceSubscriber)
        }

        return CAStatus.OK
    }

    /**
     * Matches by listener alone; geofence records have a null locationListener, so only an earlier
     * location registration can match. On a repeat the stored qos is kept and qosParams is only
     * logged.
     */
    override fun registerLocationListener(qosParams: CASensorManagerQoSParams, listener: OnCASensorManagerLocationListener): CAStatus {
        Timber.v("Registering location listener: $listener")

        if (isInitialized() != CAStatus.OK) {
            Timber.d("Cannot register location listener. isInitialised = ${isInitialized()}")
            return CAStatus.NOT_INITIALIZED
        }

        lateinit var locationSubscriber: SensorSubscriber

        synchronized(this.subscribersAccessLock) {
            try {
                locationSubscriber = this.subscribers.first { it.locationListener == listener }

                Timber.e("Already subscribed. qosParams: $qosParams " +
                        "listener: $listener")
            } catch (e: NoSuchElementException) {
                locationSubscriber = SensorSubscriber(mode = MODE_EVENT, locationListener = listener, qos = qosParams)
                this.subscribers.add(locationSubscriber)
            }

            this.subscribeToLocationSensor()
        }

        return CAStatus.OK
    }

    /**
     * singleOrNull gives null when nothing matches, and also when several records match; nothing
     * then changes and OK is still returned. The helper removes the record a second time, which on
     * a set just returns false, before counting the remaining geofence records.
     */
    override fun unregisterGeofenceListener(geofenceListener: CAGeofenceListener): CAStatus {
        if (isInitialized() != CAStatus.OK) {
            Timber.d("Cannot unregister location listener. isInitialised = ${isInitialized()}")
            return CAStatus.NOT_INITIALIZED
        }

        synchronized(this.subscribersAccessLock) {
            val geofenceSubscriber = this.subscribers.singleOrNull { it.geofenceListener == geofenceListener }
            Timber.d("Geofence subscriber: $geofenceSubscriber")

            if (geofenceSubscriber != null) {
                this.subscribers.remove(geofenceSubscriber)

                this.unsubscribeFromGeofenceLocationSensor(geofenceSubscriber)
            }
        }

        return CAStatus.OK
    }


    /**
     * Returns OK whether or not the listener was registered. The record is removed before the
     * helper runs, so the helper only sees the other records.
     */
    override fun unregisterLocationListener(listener: OnCASensorManagerLocationListener): CAStatus {
        Timber.v("Unregistering location listener: $listener")

        if (isInitialized() != CAStatus.OK) {
            Timber.d("Cannot unregister location listener. isInitialised = ${isInitialized()}")
            return CAStatus.NOT_INITIALIZED
        }

        synchronized(this.subscribersAccessLock) {
            val locationSubscriber = this.subscribers.singleOrNull { it.locationListener == listener }

            if (locationSubscriber != null) {
                this.subscribers.remove(locationSubscriber)

                this.unsubscribeFromLocationSensor(locationSubscriber)
            }
        }

        return CAStatus.OK
    }

    /**
     * Example: WIFI maps to the network provider. If that name is absent from allProviders the
     * result is NOT_SUPPORTED; if it is present and enabled, OK; if present but disabled,
     * PROVIDER_DISABLED. An IllegalArgumentException from the lookup also maps to NOT_SUPPORTED.
     */
    override fun getSensorStatus(sensingModality: CASensorManagerSensingModality): CAStatus {
        var status = CAStatus.NOT_INITIALIZED

        if (this.isInitialized() == CAStatus.OK) {
            try {
                val locationProvider = this.getProviderForSensingModality(sensingModality)

                if (this.mLocationManager?.allProviders?.contains(locationProvider) == true) {
                    status = if (this.mLocationManager?.isProviderEnabled(locationProvider) == true) {
                        CAStatus.OK
                    } else {
                        CAStatus.PROVIDER_DISABLED
                    }
                } else {
                    status = CAStatus.NOT_SUPPORTED
                }
            } catch (e: IllegalArgumentException) {
                status = CAStatus.NOT_SUPPORTED
            }
        }

        return status
    }

    /**
     * Only location registrations can match. Unlike the register calls, this does not check
     * initialization.
     */
    override fun hasActiveSubscription(listener: OnCASensorManagerLocationListener): Boolean {
        synchronized(this.subscribersAccessLock) {
            return this.subscribers.any { it.locationListener == listener }
        }
    }

    /**
     * The first geofence registration creates the sensor and subscribes it to the foreground
     * service; later calls reuse it. Every call then adds the record's listener with its geofences
     * to the sensor.
     */
    private fun subscribeToGeofenceLocationSensor(subscriber: SensorSubscriber) {
        Timber.v("Subscribing to geofence location sensor: $geofenceLocationSensor")
        if (this.geofenceLocationSensor == null) {
            val locationSensor = CAGeofenceLocationSensor()

            if (!this.core.foregroundServiceManager.isSubscribed(locationSensor)) {
                this.core.foregroundServiceManager.subscribe(locationSensor)
            } else {
                Timber.e("Geofence location sensor already subscribed to foreground service.")
            }

            this.geofenceLocationSensor = locationSensor
        } else {
            Timber.d("Geofence location sensor instance already exists. Updating monitored geofences.")
        }

        subscriber.geofenceListener?.let { listener ->
            this.geofenceLocationSensor?.addListenerWithGeofences(listener, subscriber.geofences)
        }
    }

    /**
     * Takes no record because one location sensor serves all event subscribers and only has to be
     * subscribed once; the qos stored in records is not read here.
     */
    private fun subscribeToLocationSensor() {
        Timber.v("Subscribing to location sensor sensor: $locationSensor")

        if (!this.core.foregroundServiceManager.isSubscribed(locationSensor)) {
            this.core.foregroundServiceManager.subscribe(locationSensor)
        } else {
            Timber.v("Location sensor already subscribed to foreground service.")
        }
    }

    private fun unsubscribeFromGeofenceLocationSensor(subscriber: SensorSubscriber) {
        // Remove the subscriber and its geofences from the geofence location sensor.
        // If no geofence subscriptions remain, destroy geofence location sensor.
        synchronized(this.subscribersAccessLock) {
            // Stop listening for geofence actions from listener.
            this.subscribers.remove(subscriber)

            subscriber.geofenceListener?.let { listener ->
                this.geofenceLocationSensor?.removeListenerWithGeofences(listener, subscriber.geofences)
            }

            // If this is the last geofence subscription being removed then stop listening for location events.
            if (this.subscribers.count { it.mode == MODE_GEOFENCE } == 0) {
                // The count runs after the removal above, so it excludes this record. Clearing the
                // field makes the next geofence registration create a fresh sensor.
                this.geofenceLocationSensor?.let { this.core.foregroundServiceManager.unsubscribe(it) }
                this.geofenceLocationSensor = null
            }
        }
    }

    /**
     * Only the mode is compared. For an event record this asks whether any other event record is
     * left, since the caller has already removed this one.
     */
    private fun unsubscribeFromLocationSensor(subscriber: SensorSubscriber) {
        Timber.v("Unsubscribing from location sensor: $subscriber")
        synchronized(this.subscribersAccessLock) {
            // Check if any remaining subscribers use the same mode.
            val remainingSubscribers = this.subscribers.filter { sub ->
                sub.mode == subscriber.mode
            }

            if (remainingSubscribers.isEmpty()) {
                this.core.foregroundServiceManager.unsubscribe(locationSensor)
            }
        }

    }

    private var mSensorStateChangeListeners: MutableList<WeakReference<OnCASensorStateChangeListener>>? = null


    /**
     * Registered with the activity manager in initialize and unregistered in release. Each mode
     * change reaches validateListeners as a flag that is true for background.
     */
    private val mCAActivityObserver = object : CAActivityObserver {
        override fun onForegroundMode() {
            validateListeners(false)
        }

        override fun onBackgroundMode() {
            validateListeners(true)
        }
    }


    private fun validateListeners(backgroundMode: Boolean) {
        Timber.d("validateListeners(): backgroundMode[%b]", backgroundMode)
    }

    /**
     * One instance for the lifetime of this manager. It is subscribed and unsubscribed but never
     * replaced, so the callbacks set in init stay in place.
     */
    private val locationSensor = CALocationSensor()
    /**
     * Every read, change and iteration happens inside synchronized(subscribersAccessLock). The
     * synchronized set alone would not guard iteration.
     */
    private val subscribers = Collections.synchronizedSet(mutableSetOf<SensorSubscriber>())
    /**
     * Used as a plain monitor by synchronized blocks. Those blocks are reentrant, so a helper that
     * locks again while its caller already holds the monitor does not block.
     */
    private val subscribersAccessLock = ReentrantLock()

    /**
     * Bound member references, so the init block below can hand them to the location sensor.
     */
    private val locationSensorCallback: (Location) -> Unit = this::notifySubscribersWithLocation
    private val locationAvailabilityCallback: (Boolean) -> Unit = this::notifySubscribersAvailabilityChange

    /**
     * Written only while the subscriber monitor is held: set on the first geofence registration,
     * and cleared when the last geofence record leaves or on release.
     */
    private var geofenceLocationSensor: CAGeofenceLocationSensor? = null

    /**
     * Called for each fix from the location sensor, and every listener gets TrackingMode.UNKNOWN.
     * Listeners run while the monitor is held, so register and unregister calls on other threads
     * wait until all listeners have returned.
     */
    internal fun notifySubscribersWithLocation(location: Location) {
        synchronized(subscribersAccessLock) {
            Timber.v("About to notify ${subscribers.size} subscribers with location update: $subscribers")
            // Geofence subscribers have no locationListener, so only "event" subscribers receive
            // the location. Iterates a copy, so a listener may unregister itself in its callback.
            subscribers.toList().forEach { subscriber ->
                subscriber.locationListener?.onLocationReady(location, TrackingMode.UNKNOWN)
            }
        }
    }

    /**
     * Every location listener gets the change except those whose class name contains
     * "motionclassifier". Geofence records are passed over by the null-safe call.
     */
    internal fun notifySubscribersAvailabilityChange(isAvailable: Boolean) {
        synchronized(subscribersAccessLock) {
            subscribers.toList().forEach { subscriber ->
                if (subscriber.locationListener != null && subscriber.locationListener::class.java.name.contains("motionclassifier")) {
                    // skip motion classifier
                } else {
                    subscriber.locationListener?.onLocationAvailabilityChanged(isAvailable)
                }
            }
        }
    }

    /**
     * initialize moves it from NOT_INITIALIZED through INITIALIZATION_IN_PROGRESS to OK,
     * NOT_SUPPORTED or GOOGLE_PLAY_SERVICES_ERROR; release sets it back to NOT_INITIALIZED.
     */
    internal var initialisationStatus: CAStatus = CAStatus.NOT_INITIALIZED
    private val locationStateHandler = CALocationSensingStateHandler()

    /**
     * Property initializers and init blocks run in the order written. This block must stay below
     * the sensor and callback fields, or it would read them before they are assigned.
     */
    init {
        locationSensor.locationSensorCallback = locationSensorCallback
        locationSensor.locationAvailabilityCallback = locationAvailabilityCallback
    }


    /**
     * Set in initialize; getSensorStatus reads it only once the status is OK.
     */
    private var mLocationManager: LocationManager? = null

    /**
     * Acts only from NOT_INITIALIZED. After a failed attempt, later calls neither retry nor call
     * the listener. release ignores failure statuses too, so a failure stays for the life of this
     * object.
     */
    override fun initialize(onInitializationDoneListener: OnInitializationDoneListener?) {
        if (this.isInitialized() == CAStatus.NOT_INITIALIZED) {
            initialisationStatus = CAStatus.INITIALIZATION_IN_PROGRESS

            val googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this.context)

            // Any result other than SUCCESS ends initialization with GOOGLE_PLAY_SERVICES_ERROR.
            if (googlePlayServicesAvailable == ConnectionResult.SUCCESS) {
                this.mLocationManager = this.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

                if (this.mLocationManager != null) {
                    this.core.activityManager.registerActivityObserver(this.mCAActivityObserver)

                    val locationFilter = IntentFilter()
                    locationFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION)

                    // The status becomes OK before the listener runs, so a register call made from
                    // inside onInitializationDone succeeds.
                    initialisationStatus = CAStatus.OK
                    onInitializationDoneListener?.onInitializationDone(CAStatus.OK)
                } else {
                    Timber.e("initialize(): location service not available in system")
                    onInitializationDoneListener?.onInitializationDone(CAStatus.NOT_SUPPORTED)
                    initialisationStatus = CAStatus.NOT_SUPPORTED
                }
            } else {
                Timber.e("initialize(): Google Play Services error (Code " + googlePlayServicesAvailable + ")")

                // In this branch and in the NOT_SUPPORTED branch, the listener runs before the
                // status is set. A status read inside the callback therefore still gives
                // INITIALIZATION_IN_PROGRESS.
                onInitializationDoneListener?.onInitializationDone(CAStatus.GOOGLE_PLAY_SERVICES_ERROR)
                initialisationStatus = CAStatus.GOOGLE_PLAY_SERVICES_ERROR
            }
        }
    }

    /**
     * Acts only from OK or INITIALIZATION_IN_PROGRESS; any other status leaves everything
     * unchanged. The location sensor is unsubscribed before the lock is taken, while the geofence
     * sensor and records are cleared under it.
     */
    override fun release() {
        Timber.i("release()")

        when (this.isInitialized()) {
            CAStatus.OK, CAStatus.INITIALIZATION_IN_PROGRESS -> {
                this.core.activityManager.unregisterActivityObserver(this.mCAActivityObserver)

                this.core.foregroundServiceManager.unsubscribe(this.locationSensor)

                // The geofence sensor and all subscribers go too, so no listener hears of locations
                // or geofences after release.
                synchronized(this.subscribersAccessLock) {
                    this.geofenceLocationSensor?.let { this.core.foregroundServiceManager.unsubscribe(it) }
                    this.geofenceLocationSensor = null
                    this.subscribers.clear()
                }

                this.mSensorStateChangeListeners = null

                initialisationStatus = CAStatus.NOT_INITIALIZED
            }

            else -> {}
        }
    }

    override fun isInitialized(): CAStatus {
        return this.initialisationStatus
    }
}
