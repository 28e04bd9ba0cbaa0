/*
 * Runs a TensorFlow Lite model on motion sensor features and turns each prediction into a
 * classification event tied to a recent location. The companion create builds one shared instance:
 * it loads the model, creates storage and the tripleg manager, and subscribes to location updates;
 * destroy undoes this. Location updates go to updateLocation, which keeps currentLocation, a speed
 * estimate and a rolling locationsArray. predict needs at least one location; it builds six input
 * tensors, runs the model and hands the ten scores to handleModelOutput. That method sends still
 * results (index 9) and all other results to the tripleg manager on IO coroutines, and only
 * non-still results also reach the motion classifier and the registry.
 */
package de.talvevan.caframework.sfl.motionclassifier

import android.content.Context
import android.location.Location
import android.location.LocationManager

import de.talvevan.caframework.CAManager
import de.talvevan.caframework.OnCASensorManagerLocationListener
import de.talvevan.caframework.gpl.sensormanager.ClassificationRegistryItem
import de.talvevan.caframework.sensing.CASensorManager
import de.talvevan.caframework.sensing.CASensorManagerBackgroundMode
import de.talvevan.caframework.sensing.CASensorManagerQoSParams
import de.talvevan.caframework.sensing.CASensorManagerSensingModality
import de.talvevan.caframework.sensing.TrackingMode
import de.talvevan.caframework.sfl.motionclassifier.motionSensor.SensorDataBuffer
import de.talvevan.caframework.sfl.motionclassifier.storage.CAClassificationEvent
import de.talvevan.caframework.sfl.motionclassifier.storage.CAClassificationEventLocation
import de.talvevan.caframework.sfl.motionclassifier.storage.CAClassificationEventStatus
import de.talvevan.caframework.sfl.motionclassifier.storage.CAMotionClassifierStorage
import de.talvevan.caframework.sfl.motionclassifier.tripleg.CATriplegManager

import java.io.IOException
import java.nio.ByteBuffer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.tensorflow.lite.DataType
import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate
import org.tensorflow.lite.support.common.FileUtil
import org.tensorflow.lite.support.model.Model
import org.tensorflow.lite.support.tensorbuffer.TensorBuffer

import timber.log.Timber

/**
 * Used by checkUserDisplacement: a move of at least this many metres from the anchor location
 * resets the stationary counter.
 */
private const val MINIMUM_EUCLIDEAN_FOR_DISPLACEMENT_M = 100f
/**
 * Number of predict calls without such a move before the tripleg is completed as stationary.
 */
private const val MINIMUM_COUNTER_FOR_DISPLACEMENT = 50
/**
 * Maximum age in seconds of a non-GPS fix for the stationary check to act; GPS fixes use the 60 s
 * limit below.
 */
private const val MAX_TIME_AGE_OF_LOCATION_S_NETWORK = 180
private const val MAX_TIME_AGE_OF_LOCATION_S_GPS = 60



class Classifier{
    companion object{
        private var classifier: Classifier? = null
        /**
         * Returns the existing instance if there is one, so a second call ignores its context and
         * motionClassifier arguments. The instance is stored before initModel runs, and initModel
         * can throw IOException while loading the model file.
         */
        @Throws(IOException::class)
        fun create(context: Context, motionClassifier: CAMotionClassifierImpl): Classifier?{
            if(classifier == null){
                classifier = Classifier()
                classifier?.initModel(context)
                classifier?.motionClassifier = motionClassifier
            }
            return classifier
        }
        /**
         * Closes the model and unregisters the location listener, then clears the singleton so the
         * next create builds a fresh instance.
         */
        fun destroy(){
            if(classifier != null){
                classifier!!.closeModel()
                classifier = null
            }
        }
    }

    lateinit var motionClassifierStorage: CAMotionClassifierStorage
    var triplegManager: CATriplegManager? = null
    private var motionClassifier: CAMotionClassifierImpl? = null

    /**
     * Set on every predict call. The IO coroutines read it when they run, not when they are
     * launched, so a later predict can change the value they see.
     */
    var checkUserMotion: Boolean = false
    var currentLocationSpeed: Float? = null
        get() = if (this::currentLocation.isInitialized && (System.currentTimeMillis() - currentLocation.time) / 1e3 < 30) field
                else -1f
    lateinit var currentLocation: Location
    var lastCalculatedSpeed: Float = 0f
    /**
     * Anchor point for the displacement check; it moves only when the user gets at least 100 m
     * away from it.
     */
    private var distanceLocation: Location? = null
    private var distanceCheckCounter = 0
    /**
     * The location of the latest event, set by each handleModelOutput call; it is null until the
     * first one.
     */
    var eventLocation: Location? = null


    /**
     * time only affects the GPS speed reset check; the provider rules compare the fix times
     * themselves. Every incoming fix is appended to locationsArray and passed to the tripleg
     * manager, even when it does not replace currentLocation.
     */
    internal fun updateLocation(location: Location, time: Long? = null){
        Timber.d("Received location update: $location")

        val utcMs = time ?: System.currentTimeMillis()
        if (this::currentLocation.isInitialized) {
            val timeDifference: Double = getTimeDifference(currentLocation.time, location.time)
            // Metres divided by seconds between the old and new fixes, e.g. 50 m over 10 s gives 5
            // m/s.
            lastCalculatedSpeed = (currentLocation.distanceTo(location) / timeDifference).toFloat()
            when (location.provider) {
                // A GPS fix always replaces the current location.
                LocationManager.GPS_PROVIDER -> {
                    currentLocation = location
                }
                // A network fix replaces the current one only if that is also a network fix, or if
                // the new fix is more than 15 s newer.
                LocationManager.NETWORK_PROVIDER -> {
                    if (currentLocation.provider == LocationManager.NETWORK_PROVIDER || location.time - currentLocation.time > 1000 * 15) {
                        currentLocation = location
                    }
                }
                // A fused fix replaces a GPS fix only if it is more than 9 s newer. For example,
                // with GPS at t=0, a fused fix at t=5 s is ignored and one at t=10 s is taken.
                // Fixes from any other provider never replace the current location.
                LocationManager.FUSED_PROVIDER -> {
                    if (currentLocation.provider != LocationManager.GPS_PROVIDER || location.time - currentLocation.time > 1000 * 9) {
                        currentLocation = location
                    }
                }
            }
        } else {
            currentLocation = location
        }

        // Only GPS fixes with positive speed refresh the speed. Otherwise the speed is cleared
        // once the last GPS speed is more than 10 s old. Because lastGPSSpeedUpdateTime starts at
        // 0, it is cleared straight away until a first GPS speed arrives.
        if (location.provider == LocationManager.GPS_PROVIDER && location.speed > 0) {
            currentLocationSpeed = location.speed
            lastGPSSpeedUpdateTime = location.time
        } else if (getTimeDifference(lastGPSSpeedUpdateTime, utcMs) > 10) {
            currentLocationSpeed = null  // reset
        }
        locationsArray.add(location)
        triplegManager?.updateLocation(location)
    }
// Location
    private var lastGPSSpeedUpdateTime: Long = 0

    private fun getSensorManager(): CASensorManager? = CAManager.sensorManager

    private var interpreter: Interpreter? = null
    private var isInterpreterOpen: Boolean = false

    /**
     * Working copies of the incoming buffers. The spectrogram, jerk and energy features are taken
     * from these copies, not from the caller's buffers.
     */
    private val spectrogramInput = SensorDataBuffer(1)
    private val jerkInput = SensorDataBuffer(1)
    private val energyInput = SensorDataBuffer(1)

    /**
     * Recent fixes used to choose the event location. It is trimmed on each model output in
     * filterLocationArray and can only be empty before the first location arrives.
     */
    private var locationsArray: MutableList<Location> = ArrayList()

    /**
     * Forwards each location without an explicit time, so updateLocation uses the current clock.
     * The tracking mode and availability changes are ignored.
     */
    private val mOnCASensorManagerLocationListener = object: OnCASensorManagerLocationListener {
        override fun onLocationReady(location: Location, trackingMode: TrackingMode) {
            updateLocation(location)
        }

        override fun onLocationAvailabilityChanged(locationAvailable: Boolean) {
        }
    }

    /**
     * Runs the model on the CPU and registers for GPS-based location updates, so currentLocation
     * and locationsArray start to fill only after this call.
     */
    fun initModel(context: Context) {
        Timber.d("Initialising model.")
        interpreter = create(context, Model.Device.CPU)
        motionClassifierStorage = CAMotionClassifierStorage(context)
        triplegManager = CATriplegManager(motionClassifierStorage)
        Timber.d("Subscribing to location changes.")
        val qP = createQoSParams()
        qP.sensingMode
        val sensorManager = getSensorManager()
        sensorManager?.registerLocationListener(qP, mOnCASensorManagerLocationListener)
    }

    /**
     * CPU and any other device value use default options; GPU adds a GPU delegate and NNAPI turns
     * on NNAPI. The model is memory-mapped from the app's assets and an IOException is thrown if
     * it is missing.
     */
    fun create(context: Context, device: Model.Device): Interpreter{
        val tfliteOptions = Interpreter.Options()
        when (device) {
            Model.Device.GPU -> {
                tfliteOptions.addDelegate(GpuDelegate())
            }
            Model.Device.NNAPI -> {
                tfliteOptions.setUseNNAPI(true)
            }
            else -> {}
        }
        val buffer = FileUtil.loadMappedFile(context, "dlModel.tflite")
        return Interpreter(buffer, tfliteOptions)
    }

    /**
     * Returns early until a first location has arrived, which also ensures locationsArray is
     * non-empty for handleModelOutput. The displacement check runs on every call, so its counter
     * counts predictions, not elapsed time.
     */
    suspend fun predict(spectrogramBuffer: SensorDataBuffer, jerkBuffer: SensorDataBuffer, energyBuffer: SensorDataBuffer, time: Long? = null) {
        Timber.d("About to make a prediction.")
        if (!this::currentLocation.isInitialized) {
            Timber.d("No location available, prediction aborted")
            return
        }
        Timber.d("About to check user motion.")
        checkUserMotion = spectrogramBuffer.checkUserMotion()
        Timber.d("Checked user motion. Value: ${checkUserMotion}")
        var locationStr: String?
        if (checkUserMotion) {
            locationStr =
                currentLocation.provider + "," + currentLocation.latitude + "," + currentLocation.longitude + "," + currentLocation.speed
            Timber.v("checkUserMotion,$locationStr")
            // Location speed is in m/s, so this covers movement between 0 and 2 m/s while the
            // buffer reports user motion.
            if (currentLocation.speed > 0 && currentLocation.speed < 2){
                Timber.d("Checking spike within tripleg manager.")
                triplegManager?.checkSpike(true)
            }
        }
        Timber.d("About to check user displacement.")
        checkUserDisplacement()
        spectrogramInput.copy(spectrogramBuffer)
        energyInput.copy(energyBuffer)
        jerkInput.copy(jerkBuffer)
        Timber.d("About to gather feature inputs.")
        // The acceleration feature comes from the caller's buffer decimated by 100, while the
        // spectrogram uses the copied buffer.
        val decimatedInput100 = spectrogramBuffer.decimate(100)
        val acc100Inputs = decimatedInput100.formInputArray()
        val spectroInputs = spectrogramInput.spectrogram(100)
        val jerkInputs = jerkInput.formInputArray()
        val energyInputs = energyInput.formInputArray()
        Timber.d("Creating features.")
        // The shapes must match the model signature: 150 values for each scalar feature and 6450
        // per spectrogram axis. Each loaded array has to fit these fixed sizes.
        val pow_input = TensorBuffer.createFixedSize(intArrayOf(1, 150), DataType.FLOAT32)
        val acc_input = TensorBuffer.createFixedSize(intArrayOf(1, 150), DataType.FLOAT32)
        val jerk_input = TensorBuffer.createFixedSize(intArrayOf(1, 150), DataType.FLOAT32)
        val x_input = TensorBuffer.createFixedSize(intArrayOf(1, 6450), DataType.FLOAT32)
        val z_input = TensorBuffer.createFixedSize(intArrayOf(1, 6450), DataType.FLOAT32)
        val y_input = TensorBuffer.createFixedSize(intArrayOf(1, 6450), DataType.FLOAT32)
        Timber.d("Loading features.")
        pow_input.loadArray(energyInputs)
        acc_input.loadArray(acc100Inputs)
        jerk_input.loadArray(jerkInputs)
        x_input.loadArray(spectroInputs.x)
        z_input.loadArray(spectroInputs.z)
        y_input.loadArray(spectroInputs.y)
        Timber.d("Creating inputs.")
        // The keys must equal the input names of the serving_default signature; "dense_9" below is
        // its output of 10 floats.
        val inputs = HashMap<String, ByteBuffer>()
        inputs["x_input"] = x_input.buffer
        inputs["y_input"] = y_input.buffer
        inputs["z_input"] = z_input.buffer
        inputs["jerk_input"] = jerk_input.buffer
        inputs["acc_input"] = acc_input.buffer
        inputs["pow_input"] = pow_input.buffer

        Timber.d("Allocating outputs.")
        val outputs = HashMap<String, ByteBuffer>()
        val outputBuffer: TensorBuffer	= TensorBuffer.createFixedSize(intArrayOf(1, 10), DataType.FLOAT32)
        outputs["dense_9"] = outputBuffer.buffer
        Timber.d("About to get inference. interpreter: $interpreter inputs: $inputs outputs: $outputs ")
        // Any inference failure is only logged, so no event is produced for that window.
        try {
            interpreter?.runSignature(inputs, outputs, "serving_default")
            Timber.d(
                "Got model output: $outputs"
            )
            handleModelOutput(outputBuffer, time)
        }
        catch (e: Exception) {
            Timber.e("Error running signature: "+e)
        }
    }

    /**
     * Unregisters the listener before closing the interpreter. After triplegManager is set to
     * null, the ?. calls on it do nothing.
     */
    fun closeModel() {
        val sensorManager = getSensorManager()
        sensorManager?.unregisterLocationListener(mOnCASensorManagerLocationListener)
        interpreter?.close()
        isInterpreterOpen = false
        triplegManager = null
    }

    private fun handleModelOutput(outputModel: TensorBuffer?, time: Long?) {
        Timber.d("Handling model output: $outputModel time: $time")
        val utcMs = time ?: System.currentTimeMillis()
        // Double.MIN_VALUE is the smallest positive double, so zero or negative outputs are never
        // picked; if nothing exceeds it (e.g. the ten-zero fallback), maxIndex stays -1 and the
        // event goes down the non-still path. NaN entries are zeroed first so the comparison
        // works.
        var outputMutList = outputModel?.floatArray?.map { it.toDouble() }?.toMutableList() ?: MutableList(10) { 0.0 }
        // For example, scores [0.1, 0.05, 0, ..., 0.8 at index 9] give maxIndex 9 and are treated
        // as still.
        var maxValue = Double.MIN_VALUE
        var maxIndex = -1
        for (i in 0 until outputMutList.size) {
            if (outputMutList[i].isNaN()) {
                outputMutList[i] = 0.0
            }
            if (outputMutList[i] > maxValue) {
                maxValue = outputMutList[i]
                maxIndex = i
            }
        }

        Timber.d("classification event: "+maxIndex+", "+currentLocation.latitude + ", " + currentLocation.longitude + ", " + currentLocation.time)
        // Trimming comes first, so the FIRST position picks the oldest fix that is still under 50
        // s old.
        filterLocationArray(utcMs)
        eventLocation = chooseEventLocation(Position.FIRST, utcMs)

        val eventLocation = eventLocation
        if (eventLocation != null) {
            // Create ClassificationEvent
            val outputListString = outputMutList.map { "%.2f".format(it) }
            Timber.v("Classifier output: $outputListString")
            // dropLast(1) removes the still score, so the stored probabilities hold only indices 0
            // to 8.
            val classificationEvent: CAClassificationEvent = CAClassificationEvent(
                utcMs,
                outputMutList.dropLast(1).toDoubleArray(),
                false,
                CAClassificationEventLocation(eventLocation.latitude, eventLocation.longitude, eventLocation.accuracy.toDouble()),
                CAClassificationEventStatus.CREATED
            )

            if (maxIndex == 9){
                handleStillEvent(classificationEvent)
                val updatedOutputList = outputMutList.map { "%.2f".format(it) }
                Timber.v("skipping stationary classification: $updatedOutputList")
            }
            else{
                // Only non-still events reach the motion classifier and the transport registry.
                handleNewClassification(classificationEvent)
            }
        }
    }

    private fun handleStillEvent(stillEvent: CAClassificationEvent) {
        CoroutineScope(Dispatchers.IO).launch {
            triplegManager?.processClassificationEvent(stillEvent, checkUserMotion)
        }
    }
    /**
     * The registry entry is added on the calling thread and can land before the launched coroutine
     * has processed the event. windowSize is not read here.
     */
    private fun handleNewClassification(newEvent: CAClassificationEvent, windowSize: Int = 3) {
        CoroutineScope(Dispatchers.IO).launch {
            val tripleg = triplegManager?.processClassificationEvent(newEvent, checkUserMotion)
            motionClassifier?.handleClassificationEvent(newEvent, tripleg)
        }

        addToRegistry(newEvent)
    }

    private enum class Position { FIRST, MIDDLE, LAST, AVG }

    /**
     * FIRST, MIDDLE and LAST call first() or last() on locationsArray, so the list must be
     * non-empty; predict ensures this. AVG averages position, accuracy and time, and gets speed
     * from the distance and time between its first and last fixes.
     */
    private fun chooseEventLocation(
        positionEnum: Position, utcMs: Long?
    ): Location? {
        val eventLocation = when (positionEnum) {
            Position.FIRST -> locationsArray.first()
            Position.MIDDLE -> {
                if (locationsArray.size < 2) {
                    locationsArray.first()
                } else {
                    locationsArray[locationsArray.size / 2]
                }
            }
            Position.LAST -> locationsArray.last()
            Position.AVG -> {
                // If possible, use only locations older than 10 s in the average
                val now = utcMs ?: System.currentTimeMillis()
                // Prefers fixes more than 10 s old. For example, fixes at 30, 20 and 5 s ago
                // average only the first two; if all are newer, all are used.
                val locationsArrayFiltered = locationsArray.filter {
                    getTimeDifference(it.time, now) > 10
                }
                val locationsForAverage =
                    if (locationsArrayFiltered.isNotEmpty()) locationsArrayFiltered else locationsArray
                val averageLatitude = locationsForAverage.map { it.latitude }.average()
                val averageLongitude = locationsForAverage.map { it.longitude }.average()
                val averageAccuracy = locationsForAverage.map { it.accuracy }.average()
                val averageTime = locationsForAverage.map { it.time }.average().toLong()
                val firstLocation = locationsForAverage.first()
                val lastLocation = locationsForAverage.last()
                val distance = lastLocation.distanceTo(firstLocation)
                val timeDiff = getTimeDifference(firstLocation.time, lastLocation.time)
                // A zero distance or time span gives speed 0. For example, 60 m over 20 s gives 3
                // m/s.
                val speed =
                    if (timeDiff != 0.0 && distance != 0.0f) (distance / timeDiff).toFloat() else 0f
                Location("avg").apply {
                    latitude = averageLatitude
                    longitude = averageLongitude
                    accuracy = averageAccuracy.toFloat()
                    setSpeed(speed)
                    time = averageTime
                }
            }
        }
        return eventLocation
    }

    private fun filterLocationArray(utcMs: Long?) {
        // Remove outdated locations from locationsArray
        val now = utcMs ?: System.currentTimeMillis()
        // Keeps fixes younger than 50 s. If none are left, only the newest fix is kept, so the
        // list never becomes empty once it has held a fix.
        var locationsArrayFiltered = locationsArray.toMutableList().filter {
            getTimeDifference(it.time, now) < 50
        }
        locationsArray =
            if (locationsArrayFiltered.isNotEmpty()) locationsArrayFiltered.toMutableList()
            else mutableListOf(locationsArray.last())
        // When more than one fix remains and the newest is over 10 s old, the newest fix is
        // appended a second time.
        if (locationsArray.size > 1 && getTimeDifference(locationsArray.last().time, now) > 10) {
            locationsArray.add(locationsArray.last())
        }
    }
    /**
     * Returns seconds as a Double, e.g. from 1500 ms to 4000 ms gives 2.5. A null newMillis uses
     * the current clock.
     */
    private fun getTimeDifference(oldMillis: Long, newMillis: Long?): Double  {
        // Return time difference in seconds
        val newTime = newMillis ?: System.currentTimeMillis()
        return (newTime - oldMillis) / 1e3
    }

    private fun addToRegistry(classificationEvent: CAClassificationEvent) {
        // Copies the event's transportation modes, probabilities and timestamp into an entry for
        // the framework-wide transport registry. Nothing is added if that registry is null.
        val transportClassificationRegistryItem = ClassificationRegistryItem(classificationEvent.transportationModes, classificationEvent.probabilities.toList(), classificationEvent.timestamp)
        CAManager.transportClassifierRegistry?.addItem(transportClassificationRegistryItem)
    }

    /**
     * Requests GPS-based updates both in the background and in the foreground, in event sensing
     * mode, with the given angle, zone and distance filters and an interval of 1.
     */
    private fun createQoSParams(): CASensorManagerQoSParams {
        val qp = CASensorManagerQoSParams
        .Builder(CASensorManagerSensingModality.GPS, CASensorManagerBackgroundMode.ACTIVE_IN_BACKGROUND_AND_FOREGROUND)
        qp.angleFilter(15f)
        qp.sensingMode("event")
        qp.zoneThresholdDistance(100)
        qp.minDistance(30f)
        qp.interval(1)
        return qp.build()
    }

    /**
     * The first call only sets the anchor. After that, each call without a 100 m move adds one to
     * the counter, and a move resets both the anchor and the counter.
     */
    private fun checkUserDisplacement() {
        if (distanceLocation == null){
            distanceLocation = currentLocation
            return
        }
        else if (currentLocation.distanceTo(distanceLocation!!) >= MINIMUM_EUCLIDEAN_FOR_DISPLACEMENT_M) {
            distanceLocation = currentLocation
            distanceCheckCounter = 0
        } else{
            distanceCheckCounter += 1
        }

        // Whole seconds since the fix, compared with 60 s for GPS and 180 s for every other
        // provider.
        val secondsSinceLastFix = (System.currentTimeMillis() - currentLocation.time) / 1000
        val threshForAge = when(currentLocation.provider){
            LocationManager.GPS_PROVIDER ->{MAX_TIME_AGE_OF_LOCATION_S_GPS}
            LocationManager.NETWORK_PROVIDER -> {MAX_TIME_AGE_OF_LOCATION_S_NETWORK}
            else -> {MAX_TIME_AGE_OF_LOCATION_S_NETWORK}
        }
        // For example, after 50 calls without a move and a GPS fix 20 s old, the tripleg is
        // completed and region monitoring starts at the current location. Halving the counter to
        // 25 makes this fire again after 25 more such calls.
        if (distanceCheckCounter >= MINIMUM_COUNTER_FOR_DISPLACEMENT && (secondsSinceLastFix < threshForAge)){
            val classifier = CAMotionClassifier.getInstance() as CAMotionClassifierImpl
            triplegManager?.completeTriplegWhenBecameStationary()
            classifier.startRegionMonitoring(currentLocation)
            distanceCheckCounter /= 2
        }
    }
}
