/*
 * Holds three per-axis float arrays that SensorDataBuffer.spectrogram fills with spectrogram
 * results.
 */
package de.talvevan.caframework.sfl.motionclassifier.motionSensor

class SensorDataBufferFArray(nSamples: Int) {
    var x = FloatArray(nSamples){0.0f}
    var y = FloatArray(nSamples){0.0f}
    var z = FloatArray(nSamples){0.0f}

}
