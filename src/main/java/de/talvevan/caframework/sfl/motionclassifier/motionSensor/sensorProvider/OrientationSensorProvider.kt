/*
 * Keeps the latest rotation from the rotation vector sensor in one matrix. onSensorChanged writes
 * that matrix and getRotationMatrix copies it out, both under the same lock.
 */
package de.talvevan.caframework.sfl.motionclassifier.motionSensor.sensorProvider

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorManager

import de.talvevan.caframework.sfl.motionclassifier.motionSensor.mathUtilities.representations.MatrixF4x4

/**
 * Follows the device's rotation vector sensor. The rotation matrix turns device coordinates into
 * world coordinates (z up), so gravity lies on the world z axis.
 */
class OrientationSensorProvider(sensorManager: SensorManager) : SensorProvider(sensorManager) {

    private val currentOrientationRotationMatrix = MatrixF4x4()

    init {
        // On a device without this sensor, the list stays empty and the matrix stays the identity.
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let { this.sensorList.add(it) }
    }

    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ROTATION_VECTOR) {
            synchronized(synchronizationToken) {
                // A 16-value array makes getRotationMatrixFromVector write the 4x4 form. Holding
                // the lock keeps a reader from copying a half-written matrix.
                SensorManager.getRotationMatrixFromVector(currentOrientationRotationMatrix.matrix, event.values)
            }
        }
    }

    /**
     * Copies the current rotation into [matrix]; the identity until the first event.
     */
    fun getRotationMatrix(matrix: MatrixF4x4) {
        synchronized(synchronizationToken) {
            System.arraycopy(currentOrientationRotationMatrix.matrix, 0, matrix.matrix, 0, matrix.matrix.size)
        }
    }
}
