/*
 * Base for sensor sources: subclasses fill sensorList, and start and stop register and unregister
 * this listener with the SensorManager for every sensor in it.
 */
package de.talvevan.caframework.sfl.motionclassifier.motionSensor.sensorProvider

import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager

abstract class SensorProvider(sensorManager: SensorManager) : SensorEventListener {
    protected var sensorManager: SensorManager = sensorManager
    protected val synchronizationToken = Any()
    protected var sensorList: MutableList<Sensor> = ArrayList()

    /**
     * Starts listening to sensor events
     */
    fun start() {
        for (sensor in sensorList) {
            // 10000 is the sampling period in microseconds, which asks for about one event every
            // 10 ms.
            sensorManager.registerListener(this, sensor, 10000)
        }
    }

    /**
     * Stops the listening for sensor events
     */
    fun stop() {
        for (sensor in sensorList) {
            sensorManager.unregisterListener(this, sensor)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
