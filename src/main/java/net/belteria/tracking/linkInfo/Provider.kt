/*
 * Tracks whether the current device location lies inside any loaded link geometry and emits a
 * RouteUpdate event whenever that on/off state changes. Location updates from
 * SystemLocationProvider arrive in onUpdate, which converts the point to MRCV, passes it to
 * loadUnloadTiles, then searches the loaded quad tree for an Info containing it. start and stop
 * only drive the location provider, and the last sent event is kept so repeated identical states
 * are not re-sent.
 */
package net.belteria.tracking.linkInfo

import net.belteria.common.geo.Coordinate
import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.Context
import net.belteria.common.util.SystemLocation
import net.belteria.common.util.SystemLocationProvider
import net.belteria.tracking.Event
import net.belteria.tracking.TileProvider

class Provider(listeners: List<net.belteria.tracking.Provider.Listener> = listOf(), context: Context) :
    TileProvider<Info>(listeners, Parser("LINK_AREA.bin", context)),
    SystemLocationProvider.Listener
{

    override val logTag: String = "Provider.LinkInfo"

    private val locationController = SystemLocationProvider(listOf(this), context)

    private var lastLocation = SystemLocation(Coordinate(0.0, 0.0), -1.0)

    private var event = Event()

    override fun start() {
        locationController.start()
    }

    override fun stop() {
        locationController.stop()
        // Resetting the stored location means the first update after a restart is compared against
        // the origin and is processed.
        lastLocation = SystemLocation(Coordinate(0.0, 0.0), -1.0)
    }

    /**
     * Provider interface function
     */
    override fun resumeProvider(events: List<Event>) {
        // not used
    }

    /**
     * SystemLocationProvider.Listener interface function
     */
    override fun onUpdate(location: SystemLocation) {

        // exits if the location has not changed
        val wgs = location.wgs84

        // Only the coordinate is compared, so an update differing just in accuracy is ignored.
        if (wgs == lastLocation.wgs84)
            return

        lastLocation = location

        val mrcv = wgs.toMRCV()

        loadUnloadTiles(mrcv)

        // emit event if on track changed
        val onTrack = onTrack(mrcv)
        // The routeInfo null case covers the state before any route event has been sent, so the
        // first computed result is always emitted.
        if (event.routeInfo == null || event.routeInfo != onTrack) {
            event = Event(
                action = Event.Action.RouteUpdate,
                routeInfo = onTrack
            )
            sendEvent(event)
        }
    }

    private fun onTrack(coord: Coordinate2d): Boolean {

        // With no loaded tree or nodes the device counts as off track.
        val rootQuadTree = root ?: return false
        val nodes = rootQuadTree.nodes ?: return false

        return nodes.any { node ->
            node.leafs.orEmpty().any { leaf ->
                leaf.infos.orEmpty().any { info ->
                    info.contains(coord)
                }
            }
        }
    }
}
