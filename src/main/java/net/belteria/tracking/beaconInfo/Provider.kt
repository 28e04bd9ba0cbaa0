/*
 * Matches the beacons a BeaconScanner hears against the beacons parsed from the data file and
 * reports the first heard beacon that is known. The scanner lists beacons strongest first, so this
 * is the strongest known one. The file is parsed only when the first scan result arrives.
 */
package net.belteria.tracking.beaconInfo

import net.belteria.common.util.Context
import net.belteria.tracking.Event
import net.belteria.tracking.ListenerProvider
import net.belteria.tracking.util.BeaconScanner

/**
 * The stop beacons in range: a LocationUpdate with source "beacon" and the nearest known beacon of the
 * file [fileName], or without beaconInfo once no known beacon is heard any more.
 */
class Provider(
    fileName: String,
    context: Context,
    listeners: List<net.belteria.tracking.Provider.Listener> = emptyList(),
) : ListenerProvider(listeners) {

    private val beacons by lazy { Parser.parseFile(fileName, context) }
    private val scanner = BeaconScanner(context, UUIDs) { onBeacons(it) }
    private var nearest: Event.BeaconInfo? = null

    override fun start() = scanner.start()

    override fun stop() {
        scanner.stop()
        nearest = null
    }

    private fun onBeacons(heard: List<BeaconScanner.Beacon>) {
        // A beacon is known only when uuid, major and minor all match; unknown beacons are
        // skipped, so a weaker known beacon can still win.
        val info = heard.firstNotNullOfOrNull { beacon ->
            beacons.firstOrNull { it.uuid == beacon.uuid && it.major == beacon.major && it.minor == beacon.minor }
        }
        // The empty event goes out once, when the last known beacon falls silent, and then nothing
        // is sent until a known beacon is heard again; stop resets nearest so a new run starts
        // quiet.
        if (info == null && nearest == null) return
        nearest = info
        sendEvent(
            Event(
                action = Event.Action.LocationUpdate,
                location = Event.Location("beacon", info?.coord?.toWGS84(), null),
                beaconInfo = info?.let { listOf(it) }
            )
        )
    }
}
