/*
 * Turns GNSS start and stop callbacks into a Flow of location-availability values. Collecting the
 * flow registers the shared callback on the main looper and stores the producer scope so that the
 * callback can push values. It then sends whether location is currently enabled. Ending the
 * collection unregisters the callback.
 */
package de.talvevan.caframework.sensing.availability

import android.content.Context
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

import androidx.core.location.GnssStatusCompat
import androidx.core.location.LocationManagerCompat

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

import timber.log.Timber

class CALocationAvailabilityMonitor(private val context: Context) {

    /**
     * Null until the first GNSS callback, so the first start or stop is always sent.
     */
    private var lastLocationAvailability: Boolean? = null
    private var locationAvailability = false
    private var producer: ProducerScope<Boolean>? = null

    val callback = object : GnssStatusCompat.Callback() {
        override fun onStarted() {
            Timber.v("Callback got update: onStarted")
            setLocationAvailability(true)
            super.onStarted()
        }

        override fun onStopped() {
            Timber.v("Callback got update: onStopped")
            setLocationAvailability(false)
            super.onStopped()
        }
    }

    private fun setLocationAvailability(value: Boolean) {
        Timber.v("Location availability set: $value")
        // Drops repeats. For example, onStarted, onStarted, onStopped sends true and then false.
        if (lastLocationAvailability != value) {
            lastLocationAvailability = value
            locationAvailability = value
            producer?.trySend(value)
        }
    }

    fun getLocationAvailability(): Flow<Boolean> = callbackFlow {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        if (locationManager == null) {
            Timber.e("Could not get location. Missing location manager.")
            // Emits false once and closes, and no GNSS callback is registered.
            trySend(false)
            close()
        } else {
            // Stored before registration so that callbacks arriving right after registration reach
            // this flow. A second collection overwrites it.
            producer = this
            LocationManagerCompat.registerGnssStatusCallback(locationManager, callback, Handler(Looper.getMainLooper()))
            // This initial value does not update lastLocationAvailability, so a later GNSS
            // callback with the same value is still sent.
            producer?.trySend(LocationManagerCompat.isLocationEnabled(locationManager))
            awaitClose {
                Timber.v("Location availability monitor closed.")
                LocationManagerCompat.unregisterGnssStatusCallback(locationManager, callback)
            }
        }
    }
}
