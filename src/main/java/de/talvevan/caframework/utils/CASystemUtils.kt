/*
 * Reads the active network's transports from ConnectivityManager to classify the connection.
 */
package de.talvevan.caframework.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import de.talvevan.caframework.CAConnectivity

/**
 * Device state the framework asks the system for.
 */
object CASystemUtils {

    /**
     * The kind of the active network connection: NONE without one, UNKNOWN when the system can't
     * tell or the connection is neither Wi-Fi nor cellular.
     */
    @JvmStatic
    fun getCurrentConnectivity(context: Context): CAConnectivity {
        // A missing service gives UNKNOWN, while no active network gives NONE; reading it needs
        // the ACCESS_NETWORK_STATE permission.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return CAConnectivity.UNKNOWN
        val network = manager.activeNetwork ?: return CAConnectivity.NONE
        val capabilities = manager.getNetworkCapabilities(network) ?: return CAConnectivity.UNKNOWN
        // Wi-Fi is tested first, so a network with both Wi-Fi and cellular transports reports
        // WIFI; an Ethernet network falls to UNKNOWN.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> CAConnectivity.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> CAConnectivity.CELL
            else -> CAConnectivity.UNKNOWN
        }
    }
}
