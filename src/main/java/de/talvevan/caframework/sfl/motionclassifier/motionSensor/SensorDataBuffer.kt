/*
 * Keeps a sliding window of three-axis sensor samples in parallel lists and derives model inputs
 * and motion features from it. add and addAcceleration drop the oldest entry of each list and
 * append the newest while holding the buffer's lock. The analysis methods copy the lists first,
 * then pass the copies to the shared top-level transform or interleave them into one float array.
 */
package de.talvevan.caframework.sfl.motionclassifier.motionSensor

import de.talvevan.caframework.sfl.motionclassifier.motionSensor.mathUtilities.representations.Matrix
import timber.log.Timber
import kotlin.math.sqrt

class SensorDataBuffer(nSamples: Int, components: Int = 3) {
    /**
     * Index i of x, y and z is one sample, oldest first; all start as nSamples zeros, which
     * feature methods see until the window fills.
     */
    var x = MutableList(nSamples){0.0}
    var y = MutableList(nSamples){0.0}
    var z = MutableList(nSamples){0.0}

    fun add(x: Double, y: Double ,z: Double) {
        synchronized(this) {
            synchronized(this) {
                // Removing before appending keeps each list at its current length; with zero
                // samples removeFirst throws NoSuchElementException.
                this.x.removeFirst()
                this.y.removeFirst()
                this.z.removeFirst()
                this.x.add(x)
                this.y.add(y)
                this.z.add(z)
            }
        }
    }

    fun addAcceleration(matrix: Matrix) {
        synchronized(this) {
            synchronized(this) {
                x.removeFirst()
                y.removeFirst()
                z.removeFirst()
                val array = matrix.toFloatArray()
                x.add(array[0].toDouble())
                y.add(array[1].toDouble())
                z.add(array[2].toDouble() - 1)
            }
        }
    }

    /**
     * Replaces the lists with new copies, so later adds to either buffer leave the other
     * unchanged.
     */
    fun copy(from: SensorDataBuffer) {
        x = from.x.toMutableList()
        y = from.y.toMutableList()
        z = from.z.toMutableList()
    }

    /**
     * The arrays sized by factor are placeholders; the result takes whatever lengths
     * transform.decimation returns.
     */
    fun decimate(factor: Int): SensorDataBufferArray {
        val tempX = x.toMutableList()
        val tempY = y.toMutableList()
        val tempZ = z.toMutableList()
        val buff = SensorDataBufferArray(factor,3)
        buff.x = transform.decimation(tempX, factor)
        buff.y = transform.decimation(tempY, factor)
        buff.z = transform.decimation(tempZ, factor)

        return buff
    }

    suspend fun spectrogram(numPoints: Int): SensorDataBufferFArray {
        val buff = SensorDataBufferFArray(6450)

        val tempX = x.toMutableList()
        val tempY = y.toMutableList()
        val tempZ = z.toMutableList()

        buff.x = transform.returnSpectrogram(tempX, numPoints)
        buff.y = transform.returnSpectrogram(tempY, numPoints)
        buff.z = transform.returnSpectrogram(tempZ, numPoints)

        return buff
    }

    fun checkUserMotion(): Boolean {
        val list1 = x.toList()
        val list2 = y.toList()
        val list3 = z.toList()

        Timber.d("checking peaks")

        val gMax = transform.variance(list1, list2, list3)

        return gMax > 0.1
    }

    fun estimateSpeed(): Double {
        val tempX = x.toMutableList()
        val tempY = y.toMutableList()
        val buffX = transform.decimation(tempX, 100)
        val buffY = transform.decimation(tempY, 100)

        val speedsToIntegrate = mutableListOf<Double>()
        for ((vx, vy) in buffX.zip(buffY)) {
            // For vx 3 and vy 4 this adds 5, contributing 0.5 below; zip stops at the shorter
            // list.
            val componentSpeed = sqrt(vx*vx + vy*vy)
            speedsToIntegrate.add(componentSpeed)
        }

        // sum of the speed samples, each weighted by a step of 0.1
        var speed = 0.0
        for (componentSpeed in speedsToIntegrate) {
            speed += componentSpeed * 0.1
        }

        return speed
    }

    fun formInputArray(): FloatArray {
        Timber.d("forming input array")
        val size = x.size
        // Interleaves as x0, y0, z0, x1, and so on; two samples give six floats, and y and z must
        // be at least as long as x.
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
