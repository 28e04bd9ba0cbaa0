/*
 * Turns the device's air pressure readings into AltitudeUpdate events for the listeners. start
 * registers this object with the sensor manager at the normal rate, and stop unregisters it. Each
 * reading is sent with the pressure and the altitude that SensorManager derives from it against
 * standard sea-level pressure.
 */
package net.belteria.tracking.barometer

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import net.belteria.common.util.Context
import net.belteria.tracking.Event
import net.belteria.tracking.ListenerProvider

/**
 * The air pressure sensor's readings as AltitudeUpdate events. Devices without the sensor send none.
 */
class Provider(context: Context, listeners: List<net.belteria.tracking.Provider.Listener> = emptyList()) :
    ListenerProvider(listeners), SensorEventListener {

    private val sensorManager =
        context.android.getSystemService(android.content.Context.SENSOR_SERVICE) as SensorManager?

    override fun start() {
        sensorManager?.getDefaultSensor(Sensor.TYPE_PRESSURE)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_NORMAL)
        }
    }

    override fun stop() {
        sensorManager?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // The pressure sensor reports a single value, the air pressure in hPa, in values[0].
        val pressure = event.values[0]
        sendEvent(
            Event(
                action = Event.Action.AltitudeUpdate,
                altitudeInfo = Event.AltitudeInfo(
                    pressure,
                    SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, pressure)
                )
            )
        )
    }

    /**
     * Accuracy changes are ignored, so readings are sent whatever their accuracy.
     */
    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
