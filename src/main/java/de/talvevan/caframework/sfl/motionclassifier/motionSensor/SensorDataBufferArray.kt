/*
 * Holds three per-axis double arrays, as returned by SensorDataBuffer.decimate, and its
 * formInputArray interleaves them sample by sample into one float array of three times the x
 * length.
 */
package de.talvevan.caframework.sfl.motionclassifier.motionSensor

import timber.log.Timber

class SensorDataBufferArray(nSamples: Int, components: Int = 3) {
    var x = DoubleArray(nSamples){0.0}
    var y = DoubleArray(nSamples){0.0}
    var z = DoubleArray(nSamples){0.0}

    fun formInputArray(): FloatArray {
        Timber.d("forming input array")
        val size = x.size
        val float = MutableList(3*size){0.0f}
        var count = 0
        for (i in x.indices) {
            float[count++] = x[i].toFloat()
            float[count++] = y[i].toFloat()
            float[count++] = z[i].toFloat()
        }

        return float.toFloatArray()
    }

}
