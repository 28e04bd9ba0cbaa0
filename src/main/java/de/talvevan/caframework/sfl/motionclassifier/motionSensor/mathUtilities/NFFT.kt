/*
 * Computes a direct discrete Fourier transform over a fixed number of bins, then gives magnitude
 * and power views of it. The constructor stores the signal and the bin count. nDFT must run first
 * to fill the shared output array. returnAbsolute and returnPowerSpectrum read that array and
 * throw ExceptionInInitializerError until it is set.
 */
package de.talvevan.caframework.sfl.motionclassifier.motionSensor.mathUtilities

import com.github.psambit9791.jdsp.windows.Blackman

import org.apache.commons.math3.complex.Complex
import org.apache.commons.math3.stat.StatUtils

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

class NFFT
{

    // Holds n complex bins once nDFT has run; stays null before that, which both result methods
    // check.
    private var output:Array<Complex?>? = null

    /**
     * O algoritmo NDFT é empregado para calcular a DFT de um sinal de entrada, considerando um número arbitrário de amostras para a análise no domínio da frequência.
     *
     * @param signal Entrada do sinal a ser transformado
     * @param n Número arbitrário de amostras para análise
     */
    constructor(signal:List<Double>, n:Int)
    {
        this.signal = signal
        this.n = n
    }

    private val signal:List<Double>
    private val n:Int

    // Discrete Fourier Transform (Transformada Discreta de Fourier)
    fun nDFT()
    {

        val inputSignal = signal.toMutableList()

        val size = n
        val dftOutput = arrayOfNulls<Complex>(size)

        // The window spans the whole input, so every stored sample has a coefficient, even those
        // beyond n.
        val win = Blackman(inputSignal.size, false)
        val window  = win.window

        val inputSignalClean = inputSignal.filterNotNull().toDoubleArray()

        val signalMean = StatUtils.mean(inputSignalClean)
        // Sized to at least n: a 200-sample signal with n = 256 leaves indices 200 to 255 at zero,
        // while a 300-sample signal fills 300 slots of which only the first 256 are read.
        val dftSignal = DoubleArray(max(inputSignalClean.size, n))

        var indexSignal = 0
        while (indexSignal < inputSignalClean.size)
        {
            // Subtracting the mean first keeps the constant offset out of bin 0 before the taper
            // is applied.
            dftSignal[indexSignal] = (inputSignalClean[indexSignal] - signalMean) * window[indexSignal]
            indexSignal++
        }

        var k = 0
        while (k < size)
        {
            var real = 0.0
            var imag = 0.0
            for (i in 0 until size)
            {
                // Each of the n bins sums n terms, so n = 256 costs 65,536 cosine and sine
                // evaluations.
                val angle = 2 * PI * i * k / size
                real += dftSignal[i] * cos(angle)
                imag += -dftSignal[i] * sin(angle)
            }
            dftOutput[k] = Complex(real, imag)
            k++
        }
        output = dftOutput
    }

    @Throws(ExceptionInInitializerError::class)
    fun returnAbsolute(onlyPositive: Boolean): FloatArray
    {
        if (output != null)
        {
            val result:FloatArray
            if (onlyPositive)
            {
                // Keeps bins 0 through n/2, e.g. 129 of 256, dropping the mirrored half; a null
                // bin becomes 0.
                result = output!!.take(output!!.size / 2 + 1).map { it?.abs()?.toFloat() ?: 0f }.toFloatArray()
            }
            else
            {
                result = FloatArray(output!!.size)
                for (i in result.indices)
                {
                    result[i] = output!![i]!!.abs().toFloat()
                }
            }
            return result
        }
        else
        {
            throw ExceptionInInitializerError("Execute dft() function before returning result")
        }
    }

    @Throws(ExceptionInInitializerError::class)
    fun returnPowerSpectrum(normalized:Boolean=false): FloatArray
    {
        if (output != null)
        {
            val absoluteOutput = returnAbsolute(true)
            if (normalized)
            {
                val maxVal = absoluteOutput.maxOrNull()
                if (maxVal != null)
                {
                    for (i in absoluteOutput.indices)
                    {
                        // Squares each magnitude and divides by the squared peak, so the largest
                        // bin becomes 1; without normalization the magnitudes are returned
                        // unchanged.
                        absoluteOutput[i] = absoluteOutput[i].pow(2) / maxVal.pow(2)
                    }
                }
            }
            return absoluteOutput
        }
        else
        {
            throw ExceptionInInitializerError("Execute dft() function before returning result")
        }
    }
}
