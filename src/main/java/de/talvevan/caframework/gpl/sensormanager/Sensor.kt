package de.talvevan.caframework.gpl.sensormanager

/**
 * An interface generic sensor adapters have to comply with.
 */
interface Sensor {
    /**
     * Defines the type of the sensor. This allows for simple selection of the specific sensor
     *
     * - <code>LOCATION</code>: Location sensor like GPS.
     * - <code>MOTION_CLASSIFIER</code> : Motion classifier of device states.
     *
     * @return the specific type of the sensor
     */
    fun getType(): SensorType
}
