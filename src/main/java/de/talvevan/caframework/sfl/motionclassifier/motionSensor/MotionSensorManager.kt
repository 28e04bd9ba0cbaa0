/*
 * Samples orientation and accelerometer sensors while a foreground service runs, and periodically
 * feeds derived motion features to a classifier. When the subscription is confirmed, the sensor
 * providers are started, a model load is queued on a single-thread scheduled executor, and the
 * preprocessor is then scheduled on that same executor every 10 ms. Each tick rotates the raw
 * acceleration into the rotation provider's frame, buffers it, and builds per-window jerk and
 * energy values. After enough ticks it copies the buffers and runs prediction in a coroutine.
 * Counters, sums and buffers live in the companion object, so every instance shares them.
 */
package de.talvevan.caframework.sfl.motionclassifier.motionSensor

import android.content.Context
import android.hardware.SensorManager

import de.talvevan.caframework.foregroundService.ForegroundService
import de.talvevan.caframework.foregroundService.ForegroundServiceSubscriber
import de.talvevan.caframework.sfl.motionclassifier.CAMotionClassifierImpl
import de.talvevan.caframework.sfl.motionclassifier.Classifier
import de.talvevan.caframework.sfl.motionclassifier.motionSensor.mathUtilities.representations.Matrix
import de.talvevan.caframework.sfl.motionclassifier.motionSensor.mathUtilities.representations.MatrixF4x4
import de.talvevan.caframework.sfl.motionclassifier.motionSensor.sensorProvider.AccelerometerSensorProvider
import de.talvevan.caframework.sfl.motionclassifier.motionSensor.sensorProvider.OrientationSensorProvider

import java.util.Arrays
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.apache.commons.math3.stat.StatUtils

import timber.log.Timber

class MotionSensorManager(private val motionClassifier: CAMotionClassifierImpl,
                          private val scope: CoroutineScope = CoroutineScope(Dispatchers.Default)): ForegroundServiceSubscriber() {

    internal var isRunning = false
    private var executor: ScheduledExecutorService? = null
    private var future: ScheduledFuture<*>? = null

    /**
     * An instance of the driver class to run model inference with Tensorflow Lite.
     */
    internal var classifier: Classifier? = null

    /**
     * A 10 ms fixed-rate period gives about 100 preprocessor runs per second, which the jerk
     * scaling and the counter intervals below rely on.
     */
    private val samplePeriod = 10L

    private var accelerationProvider : AccelerometerSensorProvider?= null
    private var orientationProvider : OrientationSensorProvider?= null

    private val accelerationPreprocessor = AccelerationPreprocessor()

    /**
     * Inner class which preprocess the raw data to get acceleration (without linear accelerations and gravity vector)
     * Aso calculate the features of the movement
     */
    inner class AccelerationPreprocessor : Runnable {

        // Incremented at the start of each run and reset after it passes 1000, so logMessage fires
        // only on the run where it is 1001, about once every 10 s.
        var counter: Int = 0

        private var lastXvalue : Double? = null
        private var lastYvalue : Double? = null
        private var lastZvalue : Double? = null

        private fun refreshCounter(){
            if (counter > 1000)
                counter = 0
        }

        private fun logMessage(message: String){
            if(counter > 1000)
                Timber.d(message)
        }

        override fun run() {
            counter++
            logMessage("AccelerationPreprocessor made a 10 seconds cycle." )
            // set thread priority
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_MORE_FAVORABLE)
            // fetch sensor data and preprocess

            accelerationDataLock.withLock {

                // Both reads happen under the lock; while a provider is null, its matrix keeps the
                // values from the previous read.
                orientationProvider?.getRotationMatrix(rotMatrix)
                // fetch data from sensor data provider
                accelerationProvider?.getAcceleration(rawAcceleration)

                logMessage("rawMatrix: " + Arrays.toString(rotMatrix.matrix) +
                        " rawAcceleration: " + Arrays.toString(rawAcceleration.matrix))

                // Only the 3x3 part of the 4x4 rotation is applied to the 3x1 raw vector, so
                // translation terms are ignored.
                accelerations.copy(Matrix.multiplied(Matrix(3,3, rotMatrix.get3DMatrix()), rawAcceleration))

                accelerationBuffer.addAcceleration(accelerations)

                val ax = accelerations.toFloatArray()[0].toDouble()
                val ay = accelerations.toFloatArray()[1].toDouble()
                val az = accelerations.toFloatArray()[2].toDouble() - 1 // remove gravity

                // The last values are nulled at the end of each window, so the first sample of a
                // window adds no difference and a 100-sample window yields 99 differences.
                if (lastXvalue != null && lastYvalue != null && lastZvalue != null){
                    differentiatorBuffer.add(ax-lastXvalue!!, ay-lastYvalue!!, (az-lastZvalue!!))
                }

                squaredValuesSumX += ax * ax
                squaredValuesSumY += ay * ay
                squaredValuesSumZ += az * az

                featureCounter += 1

                lastXvalue = ax
                lastYvalue = ay
                lastZvalue = az

                // With featureWindow 100, one jerk and one energy entry is produced about once per
                // second.
                if (featureCounter == featureWindow){
                    // get mean of differentialed values
                    val meancalculator = SensorDataBuffer(1)
                    // Means are computed on a copy, so StatUtils reads a snapshot of whatever the
                    // differentiator buffer currently holds.
                    meancalculator.copy(differentiatorBuffer)
                    val meanXdiff = StatUtils.mean(meancalculator.x.toDoubleArray())
                    val meanYdiff = StatUtils.mean(meancalculator.y.toDoubleArray())
                    val meanZdiff = StatUtils.mean(meancalculator.z.toDoubleArray())

                    // sample interval is 10 ms
                    jerkBuffer.add(meanXdiff * 100,meanYdiff * 100,meanZdiff * 100)
                    // Energy is the raw sum of squares over the window; for example, 100 samples
                    // with ax = 0.1 give 1.0 for X.
                    energyBuffer.add(squaredValuesSumX, squaredValuesSumY, squaredValuesSumZ)

                    // restart values for next window
                    featureCounter = 0
                    squaredValuesSumX = 0.0
                    squaredValuesSumY = 0.0
                    squaredValuesSumZ = 0.0
                    lastXvalue = null
                    lastYvalue = null
                    lastZvalue = null
                }

                measureCounter += 1

                // The first prediction comes after nSamples runs. Setting the counter back to
                // nSamples - 1000 makes each later prediction come 1000 runs (about 10 s) apart.
                if (measureCounter >= nSamples)
                {
                    measureCounter = nSamples - 1000

                    val spectrogramInput = SensorDataBuffer(1)
                    val jerkInput  = SensorDataBuffer(1)
                    val energyInput = SensorDataBuffer(1)

                    // Copies are taken inside the lock, so the coroutine works on fixed inputs
                    // while the shared buffers keep filling on the executor thread.
                    spectrogramInput.copy(accelerationBuffer)
                    energyInput.copy(energyBuffer)
                    jerkInput.copy(jerkBuffer)

                    // Inference runs on the coroutine scope, not the sampling thread. classifier
                    // is read when the coroutine runs, so a model that is still loading, failed to
                    // load, or was cleared on stop makes the prediction a no-op.
                    scope.launch {
                        classifier?.predict(spectrogramInput, jerkInput, energyInput)
                    }

                }
            }
            refreshCounter()
        }
    }

    /**
     * Initialise the classifier model on a new single thread executor.
     */

    private fun initTensorFlowAndLoadModel(){

        val context = service
        if(context == null){
            Timber.e("Failed to initialise model. Missing service context.")
            return
        }

        // Because the executor is single-threaded, the model load queued here runs before the
        // fixed-rate task scheduled afterwards. A slow load therefore delays the first sample.
        executor = Executors.newSingleThreadScheduledExecutor()
        classifier = null

        Timber.d("About to initialise classifier model. Executor: $executor")

        executor?.execute {
            try {
                classifier = Classifier.create(context, motionClassifier)
                Timber.d("Classifier model initialised. Classifier: $classifier")
            } catch (e: Exception) {
                // A throw here would end in the executor's unread future, so the failure is logged.
                Timber.e(e, "Error initializing TensorFlow!")
            }
        }

    }

    private fun enableMotionSensors() {
        // The safe cast yields null when there is no service or no SensorManager. The early return
        // then leaves both providers null.
        val manager = service?.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        sensorManager = manager

        if(manager == null){
            Timber.e("Failed to enable motion sensors. Missing sensor manager instance.")
            return
        }

        Timber.d("Enabled sensors.")

        orientationProvider = OrientationSensorProvider(manager)
        accelerationProvider = AccelerometerSensorProvider(manager)

        orientationProvider?.start()
        accelerationProvider?.start()

    }

    private fun disableMotionSensors(){
        // Clearing classifier first makes any prediction coroutine that has not yet run skip
        // predict.
        classifier = null

        orientationProvider?.stop()
        accelerationProvider?.stop()

        Classifier.destroy()
    }

    private fun startDataCollection(){
        Timber.d("Starting sensor data collection.")
        // If executor is null, for example because the model load returned early, nothing is
        // scheduled and future stays null.
        future = executor?.scheduleAtFixedRate(accelerationPreprocessor,0, samplePeriod, TimeUnit.MILLISECONDS)
    }

    /**
     * These values survive stop and start. Only measureCounter is reset by the lifecycle
     * callbacks, so the feature sums, featureCounter and buffers carry over into the next session.
     */
    companion object {
        private var sensorManager : SensorManager? = null
        private var featureCounter = 0
        private var measureCounter = 0
        private var squaredValuesSumX : Double = 0.0
        private var squaredValuesSumY : Double = 0.0
        private var squaredValuesSumZ : Double = 0.0
        private var accelerations = Matrix(3,1)
        private var rawAcceleration = Matrix(3,1)
        private val rotMatrix = MatrixF4x4()
        private val featureWindow = 100
        private var differentiatorBuffer  = SensorDataBuffer(100)
        var accelerationBuffer = SensorDataBuffer(nSamples)
        private var jerkBuffer = SensorDataBuffer(50)
        private var energyBuffer = SensorDataBuffer(50)

    }

    /**
     * One lock per instance guards the whole run body, even though the state it protects sits in
     * the shared companion object.
     */
    val accelerationDataLock = ReentrantLock()

    /**
     * The order matters: startDataCollection needs the executor created in
     * initTensorFlowAndLoadModel, and the load must be queued before the sampling task.
     */
    override fun subscriptionConfirmed(service: ForegroundService) {
        Timber.d("MotionSensorManager got service connection confirmed.")
        measureCounter = 0
        isRunning = true
        enableMotionSensors()
        initTensorFlowAndLoadModel()
        startDataCollection()
    }

    override fun onServiceStopped(service: ForegroundService) {
        measureCounter = 0
        isRunning = false
        disableMotionSensors()
        // shutdownNow interrupts the executor thread and drops queued work. The future is then
        // cancelled and both references are cleared for the next subscription.
        executor?.shutdownNow()
        future?.cancel(true)
        future = null
        executor = null
    }
}
