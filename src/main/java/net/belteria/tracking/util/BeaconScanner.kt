/*
 * Wraps the platform's Bluetooth LE scanner. Each advertisement is parsed, filtered by uuid, and
 * stored with the time it was heard, in a map keyed by uuid, major and minor, so a beacon heard
 * again replaces its earlier entry. Every hit reports the whole list. A runnable on the main
 * looper drops entries that have been silent longer than the timeout, runs once per timeout
 * period, and reports only when it removed something. start and stop switch both the scan and this
 * expiry loop, and stop also forgets every beacon.
 */
package net.belteria.tracking.util

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import net.belteria.common.logger.Logging
import net.belteria.common.util.Context

/**
 * Scans for iBeacon advertisements of the given uuids and tells [onChange] the beacons heard within the
 * last [TIMEOUT_MILLIS], strongest first, each time one is heard or one falls silent.
 */
internal class BeaconScanner(
    context: Context,
    private val uuids: Set<String>,
    private val onChange: (List<Beacon>) -> Unit,
) {
    data class Beacon(val uuid: String, val major: Int, val minor: Int, val rssi: Int)

    private val logger = Logging.logger("BeaconScanner")
    private val bluetoothManager =
        context.android.getSystemService(android.content.Context.BLUETOOTH_SERVICE) as BluetoothManager?
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each value pairs the latest advertisement with its elapsedRealtime timestamp, so the rssi
     * kept is that of the most recent hit.
     */
    private val heard = mutableMapOf<Triple<String, Int, Int>, Pair<Beacon, Long>>()

    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val beacon = iBeacon(result) ?: return
            if (beacon.uuid !in uuids) return
            heard[Triple(beacon.uuid, beacon.major, beacon.minor)] = beacon to SystemClock.elapsedRealtime()
            onChange(beacons())
        }

        override fun onScanFailed(errorCode: Int) {
            logger.error { "Beacon scan failed: $errorCode" }
        }
    }

    private val expire = object : Runnable {
        override fun run() {
            val now = SystemClock.elapsedRealtime()
            // removeAll returns true only if something expired, so an unchanged list is not
            // reported again. For example, a beacon heard at 0 and checked at 10 000 ms stays,
            // because 10 000 is not more than the timeout, and is dropped at the 20 000 ms run.
            if (heard.values.removeAll { now - it.second > TIMEOUT_MILLIS }) onChange(beacons())
            // Reposting itself keeps the check running every timeout period until stop removes it.
            handler.postDelayed(this, TIMEOUT_MILLIS)
        }
    }

    @SuppressLint("MissingPermission")
    fun start() {
        try {
            val scanner = bluetoothManager?.adapter?.bluetoothLeScanner
            if (scanner == null) {
                logger.error { "No Bluetooth LE scanner" }
                return
            }
            scanner.startScan(callback)
            // Removing any pending run first keeps a second start from running two expiry loops at
            // once.
            handler.removeCallbacks(expire)
            handler.postDelayed(expire, TIMEOUT_MILLIS)
        } catch (e: SecurityException) {
            logger.error { "No permission to scan for beacons: ${e.message}" }
        }
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        handler.removeCallbacks(expire)
        // Clearing without calling onChange means the owner gets no final empty list on stop.
        heard.clear()
        try {
            bluetoothManager?.adapter?.bluetoothLeScanner?.stopScan(callback)
        } catch (e: SecurityException) {
            logger.error { "No permission to stop the beacon scan: ${e.message}" }
        }
    }

    /**
     * Descending rssi puts the strongest first, for example -60 before -75. Ties keep the order in
     * which beacons were first heard, because the map keeps insertion order and re-putting a key
     * does not move it.
     */
    private fun beacons() = heard.values.map { it.first }.sortedByDescending { it.rssi }

    companion object {
        const val TIMEOUT_MILLIS = 10_000L

        /** Apple's manufacturer data: 0x02 0x15, the 16 uuid bytes, major and minor (big-endian), tx power. */
        private fun iBeacon(result: ScanResult): Beacon? {
            val data = result.scanRecord?.getManufacturerSpecificData(0x004C) ?: return null
            // The 23 bytes are two header bytes, 16 uuid bytes, 2 major bytes, 2 minor bytes and 1
            // tx power byte.
            if (data.size < 23 || data[0] != 0x02.toByte() || data[1] != 0x15.toByte()) return null
            // Bytes 2 to 17 become 32 upper-case hex digits, which are split into 8-4-4-4-12
            // groups below, so the uuids passed in must be written in the same upper-case form to
            // match.
            val hex = data.copyOfRange(2, 18).joinToString("") { "%02X".format(it) }
            val uuid = listOf(hex.substring(0, 8), hex.substring(8, 12), hex.substring(12, 16),
                hex.substring(16, 20), hex.substring(20)).joinToString("-")
            // Masking with 0xFF undoes the sign of the byte before shifting; for example, bytes
            // 0x01 and 0x02 give (1 shl 8) or 2 = 258.
            val major = (data[18].toInt() and 0xFF shl 8) or (data[19].toInt() and 0xFF)
            val minor = (data[20].toInt() and 0xFF shl 8) or (data[21].toInt() and 0xFF)
            return Beacon(uuid, major, minor, result.rssi)
        }
    }
}
