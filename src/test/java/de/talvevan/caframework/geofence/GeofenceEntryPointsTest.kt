/*
 * Tests geofencing as its entry points start it, with WorkManager created by the startup provider.
 * Before each test, the process is reset, the framework is published as initialised and
 * permissions are granted. The sensor manager then monitors one 100 m geofence "home" at
 * 52.52/13.40, and the foreground service is started. The shared listener records each event as
 * "<transition> [ids]". The tests cover the location worker and the broadcast receiver, choosing
 * the nearest geofences beyond the device limit, stopping and restarting the worker loop, and a
 * re-subscribed sensor.
 */
package de.talvevan.caframework.geofence

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.gms.location.Geofence
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.ProcessStart
import de.talvevan.caframework.geofence.model.CAGeofence
import de.talvevan.caframework.sensing.sensors.CAGeofenceLocationSensor
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The framework's geofencing as its entry points start it: the location worker under WorkManager and the receiver. */
@RunWith(RobolectricTestRunner::class)
class GeofenceEntryPointsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so every test starts with an empty list.
     */
    private val events = mutableListOf<String>()
    private val listener = object : CAGeofenceListener {
        override fun onEvent(geofenceList: List<CAGeofence>, transitionType: Int, location: Location?) {
            events.add("$transitionType ${geofenceList.map { it.id }}")
        }

        override fun onLocationAvailabilityChanged(available: Boolean) = Unit
    }

    @Before
    fun monitorOneGeofence() {
        ProcessStart.fresh()
        // WorkManager is created afresh before the framework is published and sensing starts.
        ProcessStart.startupProvider()
        ProcessStart.publish(initialised = true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        val sensorManager = CAManager.sensorManager!!
        sensorManager.initialize(null)
        sensorManager.registerGeofenceListener(listener, listOf(CAGeofence("home", 52.52, 13.40, 100f)))
        CAManager.instance!!.foregroundServiceManager.startService(app)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun locationWorkerRunByWorkManagerReportsEnteringTheGeofence() {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            // 0.0001° north and east of the centre, about 11 m by 7 m here, roughly 13 m away,
            // well inside the 100 m radius.
            latitude = 52.5201; longitude = 13.4001; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        ProcessStart.idleUntil {
            // The location is simulated again each round because the worker may register for
            // updates only after some rounds; the loop ends once an event arrives.
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
            events.isNotEmpty()
        }
        assertEquals(listOf("${Geofence.GEOFENCE_TRANSITION_ENTER} [home]"), events)
    }

    @Test
    fun receiverHandsTheDeliveredTransitionToTheTransitionHandlerUntilTheSensorManagerIsReleased() {
        // Addressed explicitly to the receiver. FLAG_MUTABLE lets the extras of the intent passed
        // to send be filled in on delivery.
        val delivery = PendingIntent.getBroadcast(app, 0, Intent(app, CAGeofenceBroadcastReceiver::class.java), PendingIntent.FLAG_MUTABLE)
        val event = Intent()
            .putExtra("com.google.android.gms.location.TRANSITION", Geofence.GEOFENCE_TRANSITION_EXIT)
            .putExtra("com.google.android.gms.location.REQUEST_IDS", arrayOf("home", "unknown"))
        delivery.send(app, 0, event)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("${Geofence.GEOFENCE_TRANSITION_EXIT} [home]"), events)

        // After release, the same delivery must add no event, so the count stays 1.
        CAManager.sensorManager!!.release()
        delivery.send(app, 0, event)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, events.size)
    }

    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude; this.longitude = longitude; accuracy = 5f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    @Test
    fun moreGeofencesThanTheDeviceLimitMonitorTheNearestOfTheListAtTheLastLocation() {
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        val manager = CAGeofenceManager(app)
        // Each cluster is 60 geofences of 50 m radius, stepping 0.0001° north from 52.5201 to
        // 52.526 at one longitude. West and east lie 0.2° of longitude apart, about 13.6 km.
        fun cluster(name: String, longitude: Double) = (1..60).map { CAGeofence("$name$it", 52.52 + it / 10000.0, longitude, 50f) }
        fun monitored(): Set<String> {
            shadowOf(Looper.getMainLooper()).idle()
            // Trailing digits are stripped, so "west17" counts as "west" and the set names the
            // clusters being monitored.
            return manager.getGeofencesMonitored().map { it.id.trimEnd { c -> c.isDigit() } }.toSet()
        }
        val geofences = cluster("west", 13.30) + cluster("east", 13.50)

        manager.setGeofences(geofences)
        // With no location known yet, nothing is monitored.
        assertEquals(setOf<String>(), monitored())

        val west = fix(52.52, 13.30)
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, west)
        manager.setLocation(west)
        manager.setGeofences(geofences)
        assertEquals(setOf("west"), monitored())

        val east = fix(52.52, 13.50)
        locationManager.setLastKnownLocation(LocationManager.GPS_PROVIDER, east)
        // Only the last known location moves east while setLocation still holds west; the test
        // expects the east cluster.
        manager.setGeofences(geofences)
        assertEquals(setOf("east"), monitored())

        manager.setLocation(east)
        manager.setGeofences(cluster("far", 13.30) + cluster("near", 13.50))
        // Both positions now point east, so the cluster at 13.50 ("near") must be chosen.
        assertEquals(setOf("near"), monitored())
    }

    @Test
    fun locationWorkerStoppedByWorkManagerRemovesItsLocationUpdates() {
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        // Waits until the worker has registered for updates; after all work is cancelled, its
        // listeners must be removed.
        ProcessStart.idleUntil { locationManager.locationUpdateListeners.isNotEmpty() }
        WorkManager.getInstance(app).cancelAllWork()
        ProcessStart.idleUntil { locationManager.locationUpdateListeners.isEmpty() }
        assertEquals(listOf<Any>(), locationManager.locationUpdateListeners)
    }

    @Test
    fun restartedLocationLoopRunsOnceAndLetsGoOfFinishedWork() {
        val handler = CAManager.sensorManager!!.geofenceManager!!.geofenceTransitionHandler
        val workManager = WorkManager.getInstance(app)
        // All runs tagged with the worker's class name, in every state.
        fun locationWork() = workManager.getWorkInfosByTag(GeofenceLocationWorker::class.java.name).get()
        ProcessStart.idleUntil { locationWork().any { it.state == WorkInfo.State.RUNNING } }
        // The handler is stopped and started while one run is RUNNING.
        handler.stop()
        handler.start()
        ProcessStart.idleUntil {
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix(52.5201, 13.4001))
            // Two successes are expected: the interrupted run and the restarted one, each
            // finishing once it receives the location.
            locationWork().count { it.state == WorkInfo.State.SUCCEEDED } == 2
        }
        // One loop goes on: it enqueues one more run once its interval, at most 180 s, has passed.
        ProcessStart.idleUntil {
            // Each round advances 180 s. The wait is expected to run out, with the count staying
            // at 3, which shows that only one loop goes on enqueueing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180))
            locationWork().size > 3
        }
        assertEquals(3, locationWork().size)

        // The finished runs' work is pruned; the loop no longer observes it.
        val pruned = mutableListOf<WorkInfo?>()
        // Observes the LiveData of one finished run; after pruneWork, that WorkInfo must be
        // reported as null.
        workManager.getWorkInfoByIdLiveData(locationWork().first { it.state.isFinished }.id).observeForever { pruned.add(it) }
        workManager.pruneWork().result.get()
        assertTrue(ProcessStart.idleUntil { pruned.contains(null) })
    }

    @Test
    fun geofenceSensorSubscribedAgainKeepsCheckingLocationAvailability() {
        val availability = mutableListOf<Boolean>()
        val sensor = CAGeofenceLocationSensor()
        sensor.addListenerWithGeofences(object : CAGeofenceListener {
            override fun onEvent(geofenceList: List<CAGeofence>, transitionType: Int, location: Location?) = Unit
            override fun onLocationAvailabilityChanged(available: Boolean) { availability.add(available) }
        }, listOf(CAGeofence("work", 52.50, 13.30, 100f)))
        val services = CAManager.instance!!.foregroundServiceManager
        services.subscribe(sensor)
        services.unsubscribe(sensor)
        // Subscribe, unsubscribe and subscribe again. Denying fine location 10 s later must then
        // produce exactly one "unavailable" report.
        services.subscribe(sensor)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(listOf(false), availability)
    }
}
