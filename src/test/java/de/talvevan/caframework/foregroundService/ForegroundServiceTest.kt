package de.talvevan.caframework.foregroundService

import android.Manifest
import android.app.Application
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.ProcessStart
import de.talvevan.caframework.sensing.sensors.CALocationSensor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ForegroundServiceTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun runsAsLocationServiceAndHandsFixesToItsSubscribers() {
        ProcessStart.fresh()
        ProcessStart.publish()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        val fixes = mutableListOf<Location>()
        val sensor = CALocationSensor().apply { locationSensorCallback = { fixes.add(it) } }
        val manager = CAManager.instance!!.foregroundServiceManager
        manager.subscribe(sensor)
        manager.startService(app)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, sensor.service!!.foregroundServiceType)

        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.52; longitude = 13.40; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(52.52, fixes.last().latitude, 0.0)
    }
}
