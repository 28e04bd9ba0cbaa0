/*
 * Tests the foreground service manager and the location path through it. A started service runs as
 * a location-type foreground service and hands locations to subscribed sensors. Sensor-manager
 * listeners, whether registered in the initialise callback or afterwards, all hear a location; one
 * that unregisters inside its callback hears it only once. Further tests cover start and stop
 * counting and the timeout of a single location request. Each test begins with start.
 */
package de.talvevan.caframework.foregroundService

import android.Manifest
import android.app.Application
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.OnCASensorManagerLocationListener
import de.talvevan.caframework.ProcessStart
import de.talvevan.caframework.sensing.CASensorManagerBackgroundMode
import de.talvevan.caframework.sensing.CASensorManagerQoSParams
import de.talvevan.caframework.sensing.CASensorManagerSensingModality
import de.talvevan.caframework.sensing.TrackingMode
import de.talvevan.caframework.sensing.locationManager.CAControlledLocationManager
import de.talvevan.caframework.sensing.sensors.CALocationSensor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun start() {
        ProcessStart.fresh()
        // Published uninitialised, with notification and both location permissions granted.
        ProcessStart.publish()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    /**
     * A GPS location at 52.52/13.40 with 5 m accuracy, stamped with the current wall-clock and
     * elapsed-realtime times.
     */
    private fun fix() = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 52.52; longitude = 13.40; accuracy = 5f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun runsAsLocationServiceAndHandsFixesToItsSubscribers() {
        start()
        val fixes = mutableListOf<Location>()
        val sensor = CALocationSensor().apply { locationSensorCallback = { fixes.add(it) } }
        val manager = CAManager.instance!!.foregroundServiceManager
        manager.subscribe(sensor)
        manager.startService(app)
        // Idling lets the service start and connect, so sensor.service is set before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, sensor.service!!.foregroundServiceType)

        // Robolectric's location manager hands the location to the listeners registered for its
        // provider; the idle that follows runs their callbacks.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix())
        shadowOf(Looper.getMainLooper()).idle()
        // A delta of 0 requires the latitude to arrive unchanged.
        assertEquals(52.52, fixes.last().latitude, 0.0)
    }

    @Test
    fun sensorManagerHandsFixesToListenersRegisteredOnInitialisationAndToThoseLeftWhenOneLeavesOnItsFix() {
        start()
        val sensorManager = CAManager.sensorManager!!
        val qos = CASensorManagerQoSParams.Builder(CASensorManagerSensingModality.GPS,
            CASensorManagerBackgroundMode.ACTIVE_IN_BACKGROUND_AND_FOREGROUND).build()
        val heard = mutableListOf<String>()
        fun listener(name: String) = object : OnCASensorManagerLocationListener {
            override fun onLocationReady(location: Location, trackingMode: TrackingMode) {
                heard.add(name)
                // Unregistering inside its own callback; the assertions below expect the remaining
                // listener to still hear the same location.
                if (name == "one-shot") sensorManager.unregisterLocationListener(this)
            }

            override fun onLocationAvailabilityChanged(isAvailable: Boolean) = Unit
        }
        var registered: CAStatus? = null
        // The first listener is registered inside the initialisation callback, and its status is
        // captured for the check below.
        sensorManager.initialize { registered = sensorManager.registerLocationListener(qos, listener("one-shot")) }
        sensorManager.registerLocationListener(qos, listener("steady"))
        CAManager.instance!!.foregroundServiceManager.startService(app)
        shadowOf(Looper.getMainLooper()).idle()

        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(CAStatus.OK, registered)
        // distinct keeps first-heard order, so "one-shot" must be heard before "steady".
        assertEquals(listOf("one-shot", "steady"), heard.distinct())
        assertEquals(1, heard.count { it == "one-shot" })
    }

    @Test
    fun countedServiceStopsWhenStoppedBeforeItConnectedAndStartsAgainAfterAForceStop() {
        start()
        val manager = CAManager.instance!!.foregroundServiceManager as CAForegroundServiceManagerImpl
        manager.startService(app)
        // The stop comes before the looper is idled, that is, before the service has connected.
        manager.stopService(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(manager.serviceActive)

        manager.startService(app)
        shadowOf(Looper.getMainLooper()).idle()
        // A force stop followed straight away by a start, with no idle in between; the service
        // must end up active.
        manager.forceStopService(app)
        manager.startService(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(manager.serviceActive)
    }

    @Test
    fun singleLocationRequestWithoutAFixEndsAtItsTimeout() {
        start()
        // Requests one GPS location with a 15000 ms timeout and an empty callback. Advancing the
        // clock by 15 s lets the timeout fire, after which no GPS request may remain.
        CAControlledLocationManager(app).requestSingleLocationFromProvider(LocationManager.GPS_PROVIDER, 15000) {}
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15))
        assertTrue(shadowOf(app.getSystemService(LocationManager::class.java)).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }
}
