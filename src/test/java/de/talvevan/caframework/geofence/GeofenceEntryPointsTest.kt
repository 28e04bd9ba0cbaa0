package de.talvevan.caframework.geofence

import android.Manifest
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.location.Geofence
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.ProcessStart
import de.talvevan.caframework.geofence.model.CAGeofence
import org.junit.Assert.assertEquals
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
            latitude = 52.5201; longitude = 13.4001; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        ProcessStart.idleUntil {
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
            events.isNotEmpty()
        }
        assertEquals(listOf("${Geofence.GEOFENCE_TRANSITION_ENTER} [home]"), events)
    }

    @Test
    fun receiverHandsTheDeliveredTransitionToTheTransitionHandler() {
        val delivery = PendingIntent.getBroadcast(app, 0, Intent(app, CAGeofenceBroadcastReceiver::class.java), PendingIntent.FLAG_MUTABLE)
        val event = Intent()
            .putExtra("com.google.android.gms.location.TRANSITION", Geofence.GEOFENCE_TRANSITION_EXIT)
            .putExtra("com.google.android.gms.location.REQUEST_IDS", arrayOf("home", "unknown"))
        delivery.send(app, 0, event)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("${Geofence.GEOFENCE_TRANSITION_EXIT} [home]"), events)
    }
}
