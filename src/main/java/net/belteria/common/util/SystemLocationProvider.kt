/*
 * Turns Android LocationManager callbacks into SystemLocation values for a fixed set of listeners.
 * start subscribes to whichever of GPS and network the device has, and stop removes every
 * subscription. Each fix is converted and handed on. Listeners hear of an unknown location only
 * when both sources are disabled.
 */
package net.belteria.common.util

import android.annotation.SuppressLint
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import net.belteria.common.geo.Coordinate
import net.belteria.common.logger.Logging

/**
 * Hands the fixes of Android's LocationManager (GPS and network) to its listeners on the main thread.
 */
class SystemLocationProvider(private val listeners: List<Listener>, context: Context) : LocationListener {

    interface Listener {
        fun onUpdate(location: SystemLocation)

        /** Every location source is off. */
        fun onLocationUnknown() {}
    }

    private val logger = Logging.logger("SystemLocationProvider")
    private val locationManager =
        context.android.getSystemService(android.content.Context.LOCATION_SERVICE) as LocationManager

    @SuppressLint("MissingPermission")
    fun start() {
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { locationManager.allProviders.contains(it) }
            .forEach {
                try {
                    // Asks for at most one update per second, with no minimum distance, delivered
                    // on the main looper; a missing permission is logged and that source is
                    // skipped.
                    locationManager.requestLocationUpdates(it, 1000L, 0f, this, Looper.getMainLooper())
                } catch (e: SecurityException) {
                    logger.error { "No permission for $it locations: ${e.message}" }
                }
            }
    }

    fun stop() {
        locationManager.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) {
        // A fix without an accuracy gets -1.0, which the tracking wrapper turns into null.
        val update = SystemLocation(
            Coordinate(location.latitude, location.longitude),
            if (location.hasAccuracy()) location.accuracy.toDouble() else -1.0
        )
        listeners.forEach { it.onUpdate(update) }
    }

    override fun onProviderDisabled(provider: String) {
        // Checks both sources, not only the one just disabled, so turning off GPS while network
        // stays on raises nothing.
        val enabled = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .any { locationManager.isProviderEnabled(it) }
        if (!enabled) listeners.forEach { it.onLocationUnknown() }
    }

    override fun onProviderEnabled(provider: String) {}
}
