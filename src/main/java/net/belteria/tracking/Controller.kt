/*
 * Declares the tracking controller contract: callers start, pause, resume or stop tracking,
 * register Listener objects that receive each Event through onUpdate, look up nearby stops or an
 * area by id, and switch individual data sources on or off.
 */
package net.belteria.tracking

import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.Context

interface Controller {
    fun start(event: Event?)
    fun resumeTracking(previousEvents: List<Event>)
    fun start()
    fun pause()
    fun stop(event: Event?)
    fun stop()
    val isRunning: Boolean
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)
    fun getNearbyStops(wgs84: Coordinate, num: Int = 5, maxDistance: Double = 1000.0): List<Event.StopInfo>
    fun getNearbyStops(mrcv: Coordinate2d, num: Int = 5, maxDistance: Double = 1000.0): List<Event.StopInfo>
    fun getAreaById(id: String, coord: Coordinate2d): Event.StopInfo?
    val context: Context
    fun setProviderStatus(type: Provider, enabled: Boolean)

    interface Listener {
        fun onUpdate(event: Event)
    }

    /**
     * Each constant names a data source that setProviderStatus can enable or disable.
     */
    enum class Provider {
        Location, StopInfo, RouteInfo, VehicleInfo, AltitudeInfo
    }
}
