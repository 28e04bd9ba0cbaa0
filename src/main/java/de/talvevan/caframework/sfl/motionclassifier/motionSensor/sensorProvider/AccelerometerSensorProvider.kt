/*
 * Buffers accelerometer readings per axis as they arrive and, when asked, reduces them to one
 * averaged 3x1 vector in units of standard gravity. onSensorChanged appends and getAcceleration
 * reads and empties the buffers, both under the instance lock, so each reading is averaged once.
 * The last good vector is kept in currentAcceleration and is handed out again when an average is
 * NaN.
 */
package de.talvevan.caframework.sfl.motionclassifier.motionSensor.sensorProvider

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager

import de.talvevan.caframework.sfl.motionclassifier.motionSensor.mathUtilities.representations.Matrix

class AccelerometerSensorProvider(sensorManager: SensorManager) : SensorProvider(sensorManager) {
    /**
     * Each axis buffer starts with one 0.0f reading, so the first call to getAcceleration averages
     * it in with the real readings.
     */
    private val xValues = mutableListOf(0.0f)
    private val yValues = mutableListOf(0.0f)
    private val zValues = mutableListOf(0.0f)
    private val accelerometerValues = FloatArray(3)

    /**
     * The last vector that passed the NaN check, in g, used as the fallback in getAcceleration.
     */
    protected val currentAcceleration = Matrix(3, 1)

    init {
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let { this.sensorList.add(it) }
    }

    @Synchronized
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, accelerometerValues, 0, accelerometerValues.size)
            xValues.add(accelerometerValues[0])
            yValues.add(accelerometerValues[1])
            zValues.add(accelerometerValues[2])
        }
    }

    /**
     * Synchronized with onSensorChanged, so no sample is appended between the copies and the clear.
     */
    @Synchronized
    fun getAcceleration(acceleration: Matrix) {
        if (xValues.size > 0) {
            val threadSafeXValueList = xValues.toMutableList()
            val threadSafeYValueList = yValues.toMutableList()
            val threadSafeZValueList = zValues.toMutableList()

            // Averaged samples, normalized to units of standard gravity
            var normalizedX = threadSafeXValueList.filterNotNull().toFloatArray().average().toFloat() / SensorManager.GRAVITY_EARTH
            var normalizedY = threadSafeYValueList.filterNotNull().toFloatArray().average().toFloat() / SensorManager.GRAVITY_EARTH
            var normalizedZ = threadSafeZValueList.filterNotNull().toFloatArray().average().toFloat() / SensorManager.GRAVITY_EARTH

            // If any axis is NaN, the last acceleration is kept unchanged.
            if (!normalizedX.isNaN() && !normalizedY.isNaN() && !normalizedZ.isNaN()) {
                currentAcceleration.copy(Matrix(3, 1, floatArrayOf(normalizedX, normalizedY, normalizedZ)))

                synchronized(synchronizationToken) {
                    acceleration.copy(Matrix(3, 1, floatArrayOf(normalizedX, normalizedY, normalizedZ)))
                }

                // The buffers are cleared only after a successful average, so when an axis is NaN
                // the same readings are averaged again on the next call.
                xValues.clear()
                yValues.clear()
                zValues.clear()
            } else { // Some axis was NaN...
                synchronized(synchronizationToken) {
                    acceleration.copy(currentAcceleration)
                }
            }
        } // Else: no new samples since the last call
    }
}
