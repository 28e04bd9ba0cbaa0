/*
 * Drives the controller and vehicle scanner from ControllerFactory with simulated GPS fixes and
 * Bluetooth scan results. fix() feeds one location and idles the main looper, and actions()
 * collects the listener's events. The first test moves between two platforms and a second stop
 * through start, pause, a disabled provider and stop; the others check beacon handling and
 * logging.
 */
package net.belteria.tracking

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import net.belteria.common.geo.Coordinate
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ControllerFactoryTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<Event>()

    private fun fix(at: Coordinate) {
        // a second past the last fix, as the location request asks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = at.lat; longitude = at.lon; accuracy = 5f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * LocationUpdate is filtered out so that only stop and route events are compared. Clearing the
     * list makes each call report only the events since the previous call.
     */
    private fun actions() = events.map { it.action }.filter { it != Event.Action.LocationUpdate }
        .also { events.clear() }

    @Test
    fun controllerFollowsTheShippedStops() {
        val controller = ControllerFactory.create(app, object : Controller.Listener {
            override fun onUpdate(event: Event) { events.add(event) }
        })
        val nearby = controller.getNearbyStops(Coordinate(50.0, 8.27))
        assertEquals(listOf("Hauptbahnhof Steig A", "Marktplatz"), nearby.map { it.name })
        val (platformA, market) = nearby
        val platformB = controller.getAreaById("de:1000:1:2", platformA.coord!!.toMRCV())!!
        // Searched from Steig B's own coordinate with the arguments 1 and 10.0, only Steig B comes
        // back.
        assertEquals(listOf("Hauptbahnhof Steig B"),
            controller.getNearbyStops(platformB.coord!!.toMRCV(), 1, 10.0).map { it.name })

        controller.start()
        assertTrue(controller.isRunning)
        fix(platformA.coord!!)
        assertEquals(listOf(Event.Action.StopFound, Event.Action.RouteUpdate), actions())
        fix(platformB.coord!!)
        // Moving from Steig A to Steig B updates the found stop rather than losing one stop and
        // finding another.
        assertEquals(listOf(Event.Action.StopUpdate), actions())
        fix(market.coord!!)
        // The market is a different stop, so the old stop is lost before the new one is found, and
        // a route update follows.
        assertEquals(listOf(Event.Action.StopLost, Event.Action.StopFound, Event.Action.RouteUpdate), actions())

        controller.pause()
        assertFalse(controller.isRunning)
        fix(platformA.coord!!)
        // The raw list is checked here rather than actions(), so not even a LocationUpdate may
        // arrive while paused; the same holds after stop below.
        assertEquals(emptyList<Event>(), events)
        // the found stop outlives the pause
        controller.start()
        fix(market.coord!!)
        assertEquals(emptyList<Event.Action>(), actions())

        controller.setProviderStatus(Controller.Provider.StopInfo, false)
        fix(platformA.coord!!)
        // With the StopInfo provider off, a fix yields only a route update and no stop events.
        assertEquals(listOf(Event.Action.RouteUpdate), actions())
        controller.stop()
        assertFalse(controller.isRunning)
        fix(market.coord!!)
        assertEquals(emptyList<Event>(), events)
    }

    @Test
    fun vehicleScannerAndLogFile() {
        val updates = mutableListOf<List<Event.VehicleInfo>>()
        val scanner = ControllerFactory.createVehicleScanner(app, object : VehicleScanner.Delegate {
            override fun onVehiclesUpdate(vehicles: List<Event.VehicleInfo>) { updates.add(vehicles) }
        })
        // an ivanto beacon (its uuid spells "de.ivanto.beacon")
        hear("de.ivanto.beacon".toByteArray(), 7, 9)
        scanner.start()
        shadowOf(Looper.getMainLooper()).idle()
        // -60 is the signal strength that hear() passes to the scan result; 7 and 9 are the major
        // and minor given above.
        assertEquals(listOf(listOf(Event.VehicleInfo(7, 9, -60))), updates)

        ControllerFactory.setConsoleLoggingEnabled(true)
        // Console logging is switched on before create, so the parsing of the shipped beacon file
        // is written both to the log file and under the Beacon.Parser tag.
        ControllerFactory.create(app)
        assertTrue(File(ControllerFactory.logFilePath()!!).readText().contains("Parsing STOP_AREA_Beacon.bin"))
        assertTrue(ShadowLog.getLogsForTag("Beacon.Parser").isNotEmpty())
    }

    @Test
    fun stopBeaconFindsItsStop() {
        val controller = ControllerFactory.create(app, object : Controller.Listener {
            override fun onUpdate(event: Event) { events.add(event) }
        })
        // the shipped beacon of Hauptbahnhof Steig B: uuid 6145CFB8-6B70-41F3-ED56-2BF64AE610B2, major 1, minor 2
        hear("6145CFB86B7041F3ED562BF64AE610B2".chunked(2).map { it.toInt(16).toByte() }.toByteArray(), 1, 2)
        controller.start()
        shadowOf(Looper.getMainLooper()).idle()
        val found = events.single { it.action == Event.Action.StopFound }
        // The stop found from the beacon is the same one the first test looked up as Steig B.
        assertEquals("de:1000:1:2", found.stopInfo!!.single().id)
    }

    private fun hear(uuid: ByteArray, major: Byte, minor: Byte) {
        val adapter = (app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON)
        // The record is a fixed six-byte prefix, then the uuid bytes, then major and minor each
        // after a zero byte, then one final byte. As Byte parameters, major and minor stay
        // non-negative only from 0 to 127.
        val advertisement = byteArrayOf(0x1A, 0xFF.toByte(), 0x4C, 0x00, 0x02, 0x15) + uuid +
            byteArrayOf(0, major, 0, minor, 0xC5.toByte())
        // The result is added before the scanner starts; both tests that call hear() first expect
        // it to be reported once start() runs and the looper idles.
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(advertisement), -60, 0)
        )
    }
}
