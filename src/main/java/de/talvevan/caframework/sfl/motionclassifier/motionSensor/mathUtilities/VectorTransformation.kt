/*
 * Provides spectral and statistical helpers for sensor signals. fft wraps NFFT with 256 bins and
 * returns its unnormalized half spectrum. Both spectrogram methods split the signal into
 * consecutive windows, run fft on each and concatenate the results; the suspending version runs
 * the windows in parallel on Dispatchers.Default. decimation, normalize and variance are separate
 * helpers over jdsp and Commons Math.
 */
package de.talvevan.caframework.sfl.motionclassifier.motionSensor.mathUtilities

import com.github.psambit9791.jdsp.misc.UtilMethods
import com.github.psambit9791.jdsp.signal.Decimate

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import org.apache.commons.math3.stat.StatUtils

import timber.log.Timber

class VectorTransformation
{

    internal fun fft(signal: List<Double>): FloatArray
    {
        // Bins are fixed at 256, so a longer slice is read only up to its first 256 samples and a
        // shorter one is zero-padded.
        val transform = NFFT(signal, 256)
        transform.nDFT()
        return transform.returnPowerSpectrum()
    }

    fun returnSpectrogramOld(signal: List<Double>, numpoints: Int): FloatArray
    {
        // Integer division drops the tail: 1000 samples with numpoints 256 give 3 windows and 3 ×
        // 129 = 387 floats.
        val windowsCount = (signal.size / numpoints)
        Timber.v("Creating spct with $windowsCount windows")

        val spct = mutableListOf<Float>()

        for (i in 0 until windowsCount)
        {
            val div = i * numpoints
            val mag = fft(signal.slice(div until div + numpoints).toMutableList())
            spct.addAll(mag.toList())
        }

        Timber.v("Spct size: ${spct.size}")

        return spct.toFloatArray()
    }

    suspend fun returnSpectrogram(signal: List<Double>, numpoints: Int): FloatArray = coroutineScope {
        val windowsCount = (signal.size / numpoints)
        Timber.v("Creating spct with $windowsCount windows")

        val spct = mutableListOf<Float>()

        val deferredFFTs = mutableListOf<Deferred<List<Float>>>()

        for (i in 0 until windowsCount)
        {
            val div = i * numpoints
            val fftEnd = div + numpoints

            // The end index is exclusive, so each slice holds numpoints samples. It is copied
            // before launch so each coroutine reads its own list.
            val fftSlice = signal.slice(div until fftEnd).toMutableList()
            deferredFFTs.add(async(Dispatchers.Default) {
                fft(fftSlice).toList()
            })
        }

        // awaitAll returns results in list order, so windows stay in time order even though they
        // may finish in any order.
        deferredFFTs.awaitAll().forEach() {
            spct.addAll(it)
        }


        Timber.v("Spct size: ${spct.size}")

        return@coroutineScope spct.toFloatArray()
    }

    fun decimation(signal: List<Double>, factor: Int): DoubleArray
    {
        Timber.v("Decimating input signal")
        val signalClean = signal.toMutableList().filterNotNull()
        // The cleaned samples go to jdsp's Decimate, and the output of its decimate(factor) is
        // returned as is.
        val decimationObj = Decimate(signalClean.toDoubleArray(), 100, true)
        val output = decimationObj.decimate(factor)
        return output
    }

    fun normalize(signal: DoubleArray): DoubleArray
    {
        Timber.v("Normalizing input signal")
        // A constant signal has zero spread, so zeros are returned instead of standardizing it;
        // other signals are standardized and then rescaled to 0 to 1.
        if (StatUtils.max(signal) == StatUtils.min(signal))
            return DoubleArray(signal.size) { 0.0 }

        val signalStd = UtilMethods.standardize(signal)
        return UtilMethods.rescale(signalStd, 0, 1)
    }

    fun variance(x: List<Double>, y: List<Double>, z: List<Double>):Double
    {
        // Only the last 1000 samples of each axis count, and the three variances are summed; an
        // empty axis gives NaN.
        val varianceAccel_x = StatUtils.variance(x.takeLast(1000).toDoubleArray())
        val varianceAccel_y = StatUtils.variance(y.takeLast(1000).toDoubleArray())
        val varianceAccel_z = StatUtils.variance(z.takeLast(1000).toDoubleArray())

        return  varianceAccel_x + varianceAccel_y + varianceAccel_z
    }
}
