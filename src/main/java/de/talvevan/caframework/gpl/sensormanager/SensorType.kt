package de.talvevan.caframework.gpl.sensormanager

/** Kinds of sensors a [Sensor] can be. */
enum class SensorType {
    /**
     * MotionClassifierListenerWrapper always reports MOTION_CLASSIFIER.
     */
    LOCATION, MOTION_CLASSIFIER
}
