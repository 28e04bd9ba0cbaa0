package de.talvevan.caframework.gpl.sensormanager

/**
 * Receives each motion type string produced by the classifier.
 */
interface MotionClassifierListener {
    /**
     * sets the motion classifier result
     *
     * @param motionType movement type
     */
    fun onClassificationResultAvailable(motionType: String)
}
