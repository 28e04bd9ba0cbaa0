/*
 * Adapts a MotionClassifierListener into a MOTION_CLASSIFIER Sensor and forwards each result to
 * the held listener; results are dropped while no listener is set.
 */
package de.talvevan.caframework.gpl.sensormanager

open class MotionClassifierListenerWrapper : MotionClassifierListener, Sensor {

    @JvmField
    var listener: MotionClassifierListener? = null

    override fun getType(): SensorType = SensorType.MOTION_CLASSIFIER

    override fun onClassificationResultAvailable(motionType: String) {
        listener?.onClassificationResultAvailable(motionType)
    }
}
