/*
 * Decides which stop the device is currently "snapped" to and emits StopFound, StopUpdate and
 * StopLost events. After start() it listens to the fused location provider. GPS updates are
 * matched against nearby stop infos in the tiles that TileProvider loads. Beacon updates look a
 * stop up by the beacon's global id. The one shared state is snappedStopInfo: each emitted event
 * sets or clears it, and every later decision compares new candidates against it.
 */
package net.belteria.tracking.stopInfo

import net.belteria.common.geo.Coordinate2d
import net.belteria.common.util.Context
import net.belteria.tracking.Event
import net.belteria.tracking.FusedLocationProvider
import net.belteria.tracking.TileProvider

class Provider(
  private val locationProvider: FusedLocationProvider,
  private val configuration: StopInfoProviderConfiguration,
  listeners: List<net.belteria.tracking.Provider.Listener> = emptyList(),
  context: Context
) : TileProvider<Info>(listeners, Parser("STOP_AREA.bin", context)), net.belteria.tracking.Provider.Listener {

  /**
   * Last GPS event that carried WGS84 coordinates. onBeaconUpdate replays it when the beacon
   * signal disappears.
   */
  private var lastLocation: Event? = null
  private var snappedStopInfo: Event.StopInfo? = null
  override val logTag = "Provider.StopInfo"

  /**
   * Ids of stops that have a beacon, read once at construction. When the configuration disallows
   * GPS snapping on such stops, they are removed from the GPS candidates.
   */
  private val beaconGlobalIds =
    net.belteria.tracking.beaconInfo.Parser.parseFile("STOP_AREA_Beacon.bin", context)
      .map { it.globalId }.toHashSet()

  override fun start() = locationProvider.addListener(this)
  override fun stop() {
    locationProvider.removeListener(this)
    snappedStopInfo = null
    lastLocation = null
  }

  override fun resumeProvider(events: List<Event>) {
    // the latest location update and the latest stop info win
    var location: Event? = null
    var stopInfo: Event.StopInfo? = null
    // Events are scanned in order, so a later event overrides an earlier one. An event with a
    // non-null stopInfo list replaces the candidate with that list's first entry, or with null if
    // the list is empty.
    events.forEach {
      if (it.action == Event.Action.LocationUpdate && it.location != null) {
        location = it
      } else if (it.stopInfo != null) {
        stopInfo = it.stopInfo?.firstOrNull()
      }
    }
    lastLocation = location
    snappedStopInfo = stopInfo
  }

  override fun onProviderUpdate(provider: net.belteria.tracking.Provider, event: Event) {
    // LocationUpdate events must carry a location, or the `!!` throws. Sources other than "gps"
    // and "beacon" are ignored.
    if (event.action == Event.Action.LocationUpdate && event.location!!.source == "gps") {
      onLocationUpdate(event)
    } else if (event.action == Event.Action.LocationUpdate && event.location!!.source == "beacon") {
      onBeaconUpdate(event)
    } else if (event.action == Event.Action.LocationUnknown) {
      // LocationUnknown only emits StopLost when a stop is currently snapped.
      snappedStopInfo?.also {
        sendEvent(
          Event(
            action = Event.Action.StopLost,
            stopInfo = listOf(it)
          )
        )
        snappedStopInfo = null
      }
    }
  }

  private fun onLocationUpdate(event: Event?) {
    event ?: return
    val location = event.location!!
    val oldSnappedStopInfo = snappedStopInfo
    // Events without WGS84 coordinates are dropped before lastLocation is set, so the beacon
    // fallback only replays usable positions.
    if (location.wgs84 == null) return
    lastLocation = event
    // Candidates are ordered nearest first and lie within the default distance of snapped().
    val snappedStopInfos = snappedStopInfos(
      location.wgs84!!.toMRCV(),
      filterBeacons = !configuration.allowGpsSnapOnStopsWithBeacon
    )

    // location is bad
    if (location.accuracy == null || location.accuracy!! >= 600) {
      // send stop lost when the old is not in snapped stop area
      if (oldSnappedStopInfo != null && !containsStop(snappedStopInfos, oldSnappedStopInfo)) {
        // With accuracy missing or at least 600 (e.g. 650), no stop is ever found. The old stop is
        // kept as long as any candidate shares its parentId; otherwise it is lost.
        sendEvent(
          Event(
            action = Event.Action.StopLost,
            stopInfo = listOf(oldSnappedStopInfo)
          )
        )
        snappedStopInfo = null
      }
      // return no matter what
      return
    }

    // On a first snap, the event lists all candidates, but only the nearest one becomes
    // snappedStopInfo.
    if (oldSnappedStopInfo == null) {
      // no snapped stop previously
      if (snappedStopInfos.any()) {
        sendEvent(
          Event(
            action = Event.Action.StopFound,
            stopInfo = snappedStopInfos
          )
        )
        snappedStopInfo = snappedStopInfos.first()
      }
      return
    }

    // stop area is unchanged
    if (containsStopArea(snappedStopInfos, oldSnappedStopInfo)) return

    // different stop of same stop area found
    if (containsStop(snappedStopInfos, oldSnappedStopInfo)) {
      // The same parentId with a different id means a different stop in the same area. This branch
      // is only reached when the old id is non-null, because a null id is already matched by
      // parentId in containsStopArea.
      sendEvent(
        Event(
          action = Event.Action.StopUpdate,
          stopInfo = snappedStopInfos
        )
      )
      snappedStopInfo = snappedStopInfos.first()
    } else {

      // send stop lost
      sendEvent(
        Event(
          action = Event.Action.StopLost,
          stopInfo = listOf(oldSnappedStopInfo)
        )
      )
      snappedStopInfo = null

      // send stop found if any
      if (snappedStopInfos.any()) {
        // The new snap is stored before StopFound is sent, right after StopLost cleared it.
        snappedStopInfo = snappedStopInfos.first()
        sendEvent(
          Event(
            action = Event.Action.StopFound,
            stopInfo = snappedStopInfos
          )
        )
      }
    }
  }

  /**
   * Beacon updates take precedence over GPS filtering. The stop is found by global id and is not
   * limited by any distance.
   */
  private fun onBeaconUpdate(event: Event) {
    val oldSnappedStopInfo = snappedStopInfo
    val beaconInfo = event.beaconInfo?.firstOrNull()

    if (beaconInfo == null) {
      if (oldSnappedStopInfo == null) return
      val lastLocation = lastLocation
      // If the beacon list is empty and the last GPS fix is under 30 seconds old, that fix is
      // re-evaluated instead of dropping the stop at once.
      if (lastLocation != null && lastLocation.datetime.secondsSinceNow() < 30) {
        onLocationUpdate(lastLocation)
      } else {
        sendStopLost(oldSnappedStopInfo)
      }
      return
    }

    // The distance is measured from the beacon's own coordinate. A null coordinate gives a null
    // distance.
    val info = getAreaById(beaconInfo.globalId, beaconInfo.coord)?.let {
      toEventStopInfo(
        it,
        beaconInfo.coord
      )
    }

    if (info == null) {
      if (oldSnappedStopInfo != null) sendStopLost(oldSnappedStopInfo)
      return
    }

    if (oldSnappedStopInfo == null) {
      sendStopFound(info)
      return
    }

    // The same id means the same stop, so no event is sent.
    if (info.id != null && info.id == oldSnappedStopInfo.id) {
      return
    }

    if (info.parentId != null && info.parentId == oldSnappedStopInfo.parentId) {
      // new backendId, but same stop
      sendStopUpdate(info)
      return
    }

    sendStopLost(oldSnappedStopInfo)
    sendStopFound(info)
  }

  private fun sendStopLost(oldSnappedStopInfo: Event.StopInfo) {
    sendStopLost(listOf(oldSnappedStopInfo))
  }

  private fun sendStopLost(oldSnappedStopInfos: List<Event.StopInfo>) {
    sendEvent(
      Event(
        action = Event.Action.StopLost,
        stopInfo = oldSnappedStopInfos
      )
    )
    snappedStopInfo = null
  }

  private fun sendStopFound(stopInfo: Event.StopInfo) {
    sendStopFound(listOf(stopInfo))
  }

  private fun sendStopFound(stopInfos: List<Event.StopInfo>) {
    sendEvent(
      Event(
        action = Event.Action.StopFound,
        stopInfo = stopInfos
      )
    )
    // stopInfos[0] throws on an empty list. The callers in this class only pass single-element
    // lists.
    snappedStopInfo = stopInfos[0]
  }

  private fun sendStopUpdate(stopInfo: Event.StopInfo) {
    sendStopUpdate(listOf(stopInfo))
  }

  private fun sendStopUpdate(stopInfos: List<Event.StopInfo>) {
    sendEvent(
      Event(
        action = Event.Action.StopUpdate,
        stopInfo = stopInfos
      )
    )
    snappedStopInfo = stopInfos[0]
  }

  /**
   * With a coordinate, only the tiles loaded around that point are searched. Without one, every
   * node and leaf is filled from the parser, searched, and then set back to null, so only one
   * leaf's infos are held at a time.
   */
  fun getAreaById(id: String, coord: Coordinate2d?): Info? {
    if (coord != null) {
      loadUnloadTiles(coord)
      root?.nodes?.forEach { node ->
        node.leafs?.forEach { leaf ->
          leaf.infos?.forEach { info ->
            if (info.id == id) return info
          }
        }
      }
      return null
    }
    // without a coordinate every tile is loaded and released again one by one
    root?.nodes?.forEach { node ->
      parser.fillNodeLeafs(node)
      node.leafs?.forEach { leaf ->
        parser.fillLeafInfos(leaf)
        leaf.infos?.forEach { info: Info ->
          if (info.id == id) {
            leaf.infos = null
            node.leafs = null
            return info
          }
        }
        leaf.infos = null
      }
      node.leafs = null
    }
    return null
  }

  /**
   * The 30.0 limit is in the units returned by Info.distance. Results are sorted by ascending
   * distance.
   */
  private fun snapped(
    coord: Coordinate2d,
    maxDistance: Double = 30.0
  ): List<Info> = filterDistance(coord, maxDistance)
    .sortedBy { it.second }.map { it.first }.toList()

  private fun snappedStopInfos(mrcvLocation: Coordinate2d, filterBeacons: Boolean) =
    snapped(mrcvLocation)
      .let { if (filterBeacons) it.filterNot { info -> beaconGlobalIds.contains(info.id) } else it }
      .map { toEventStopInfo(it, mrcvLocation) }

  /**
   * Infos are grouped by the configured display name, and only the nearest info in each group is
   * kept. The num nearest groups are then returned. Example: A at 5 and 12, B at 8, C at 3, with
   * num 2, gives C (3) and then A (5).
   */
  fun getNearbyStops(coord: Coordinate2d, num: Int, maxDistance: Double = Double.MAX_VALUE) =
    filterDistance(coord, maxDistance)
      .groupBy { configuration.infoNameProvider.invoke(it.first.parentId, it.first.parentName) }
      .map { entry ->
        entry.value.sortedBy { it.second }.take(1).first()
      }
      .sortedBy { it.second }
      .take(num)
      .map { it.first }

  /**
   * Tiles are loaded when this is called, but the sequence walks root lazily. Its contents
   * therefore reflect the tile state at the time it is consumed.
   */
  private fun filterDistance(coord: Coordinate2d, maxDistance: Double): Sequence<Pair<Info, Double>> {
    loadUnloadTiles(coord)
    return sequence {
      root?.nodes?.forEach { node ->
        node.leafs?.forEach { leaf ->
          leaf.infos?.forEach { info ->
            val distance = info.distance(coord)
            if (distance <= maxDistance) {
              yield(Pair(info, distance))
            }
          }
        }
      }
    }
  }

  private fun containsStopArea(
    snappedStopInfos: List<Event.StopInfo>,
    snappedStopInfo: Event.StopInfo
  ): Boolean = snappedStopInfos.any {
    // When the old stop has an id, only an exact id match counts. Otherwise the parentIds are
    // compared.
    if (snappedStopInfo.id != null) it.id == snappedStopInfo.id
    else it.parentId == snappedStopInfo.parentId
  }

  /**
   * Matches on parentId alone, so two null parentIds also count as a match.
   */
  private fun containsStop(
    snappedStopInfos: List<Event.StopInfo>,
    snappedStopInfo: Event.StopInfo
  ): Boolean = snappedStopInfos.any { it.parentId == snappedStopInfo.parentId }

  /**
   * The distance is null when no coordinate is given. The stop's coordinate is converted to WGS84
   * for the event.
   */
  internal fun toEventStopInfo(snapped: Info, coord: Coordinate2d?) =
    Event.StopInfo(
      id = snapped.id,
      parentId = snapped.parentId,
      name = snapped.name,
      parentName = snapped.parentName,
      distanceInMeter = coord?.let { snapped.distance(it) },
      level = snapped.level.toInt(),
      omc = snapped.omc,
      nets = snapped.nets.map { Event.StopInfo.Net(it.name, it.zones) },
      coord = snapped.coord.toWGS84(),
      isTransferStation = snapped.isTransferStation
    )
}
