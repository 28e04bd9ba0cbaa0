/*
 * Tests the motion-classifier jobs of the plug-in on Robolectric's sensor and location shadows.
 * setUp starts a fresh process for the classifier, clears its database singleton and registers an
 * accelerometer and a rotation-vector sensor, so no state carries over between tests.
 * startFramework installs a core that accepts the classifier library. Some tests feed sensor
 * events and fixes through the shadows and wait on the bridge. Others drive a CATriplegManager
 * directly with testTimestamp and classification events, then read the stored triplegs from the
 * database.
 */
package de.bellevia.talvevan

import android.Manifest
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import de.quaralix.mova.Bridge
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.CAManagerInterface
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.LibraryInterface
import de.talvevan.caframework.ProcessStart
import de.talvevan.caframework.foregroundService.CAForegroundServiceManagerImpl
import de.talvevan.caframework.geofence.model.CAGeofence
import de.talvevan.caframework.gpl.sensormanager.CAPolylineDecoder
import de.talvevan.caframework.service.ServiceInitializer
import de.talvevan.caframework.sfl.motionclassifier.CAMotionClassifier
import de.talvevan.caframework.sfl.motionclassifier.CAMotionClassifierImpl
import de.talvevan.caframework.sfl.motionclassifier.storage.CAClassificationEvent
import de.talvevan.caframework.sfl.motionclassifier.storage.CAClassificationEventLocation
import de.talvevan.caframework.sfl.motionclassifier.storage.CAClassificationEventStatus
import de.talvevan.caframework.sfl.motionclassifier.storage.CAMotionClassifierDatabase
import de.talvevan.caframework.sfl.motionclassifier.storage.CAMotionClassifierStorage
import de.talvevan.caframework.sfl.motionclassifier.tripleg.CATripleg
import de.talvevan.caframework.sfl.motionclassifier.tripleg.CATriplegManager
import de.talvevan.caframework.sfl.motionclassifier.tripleg.CAUndergroundTriplegManager
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class MotionJobsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = app.getSystemService(SensorManager::class.java)
    /**
     * Shadow sensors, added to the SensorManager in setUp so the classifier finds them when it
     * subscribes.
     */
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR)
    private lateinit var bridge: Bridge

    @Before
    fun setUp() {
        // The bridge starts a new process for the plug-in's wrappers; the classifier and its database are process
        // singletons too.
        ProcessStart.fresh(CAMotionClassifier::class.java)
        // Resets the static INSTANCE by reflection, so getDatabase builds a new database for the
        // fresh process.
        CAMotionClassifierDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        shadowOf(sensors).addSensor(accelerometer)
        shadowOf(sensors).addSensor(rotation)
        bridge = Bridge()
    }

    @After
    fun tearDown() {
        // An enabled classifier samples on a thread of its own until it is disabled.
        CAMotionClassifier.getInstance()?.disable()
        // Runs what disabling posted to the main looper before the next test starts.
        idle()
    }

    /**
     * The test's own start behind the licence: the framework as it stands after its licence check passed, with a
     * licence that covers the classifier, and the permissions the foreground service needs.
     */
    private fun startFramework() {
        // Publishes a core that is already initialised; its sensor manager is initialised here
        // because no start path did it.
        val core = ProcessStart.publish(initialised = true)
        core.sensorManager.initialize(null)
        // The delegate answers OK to attachSFL, so the classifier library is accepted.
        CAManager.instance = object : CAManagerInterface by core {
            override fun attachSFL(sflLibrary: LibraryInterface) = CAStatus.OK
        }
        CAManager.initializer = ServiceInitializer(app).apply { updateInitializationSubscribers(CAStatus.OK) }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    private fun call(action: String, vararg args: Any) = bridge.call("CACordovaPlugin", action, *args)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun initialise() {
        startFramework()
        assertTrue(call("initialiseMotionClassifier").ok())
    }

    private fun enable() {
        assertTrue(call("enableMotionClassifier").ok())
        // The foreground service connects and confirms the subscription on the main thread.
        idle()
    }

    private fun fix() = Location(LocationManager.GPS_PROVIDER).apply {
        latitude = 52.52; longitude = 13.40; accuracy = 5f
        time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /**
     * Nine probabilities, with 0.9 on mode, 0.1 on other and zero elsewhere. The tests use 3 for
     * car and 6 for walking, which is how getClassifiedTriplegs reads the majority as car.
     */
    private fun event(time: Long, mode: Int, other: Int) = CAClassificationEvent(time,
        DoubleArray(9).apply { this[mode] = 0.9; this[other] = 0.1 }, false, CAClassificationEventLocation(52.5, 13.4, 10.0),
        CAClassificationEventStatus.CREATED)

    /**
     * Classified events as the classifier hands them on: four car events on fixes 111 m apart, then a walking one,
     * which completes the car tripleg and starts a walking one.
     */
    private fun storeCarTripleg(): CATriplegManager {
        // Reading currentTripleg throws until the manager has set it up, so the test waits until a
        // read succeeds.
        val manager = CATriplegManager(CAMotionClassifierStorage(app))
        val start = System.currentTimeMillis() - 600_000
        manager.testTimestamp = start
        assertTrue(ProcessStart.idleUntil { runCatching { manager.currentTripleg }.isSuccess })
        // Events 0 to 3 are car at 10 m/s on latitudes 52.500, 52.501, 52.502 and 52.503. Event 4
        // is walking at 0.5 m/s, and minOf keeps it on 52.503.
        for (i in 0..4) {
            val walking = i == 4
            // Events are 10 s apart, starting ten minutes ago; testTimestamp is the time the
            // manager goes by.
            val time = start + i * 10_000L
            manager.testTimestamp = time
            manager.updateLocation(Location("fused").apply {
                latitude = 52.5 + 0.001 * minOf(i, 3); longitude = 13.4; accuracy = 10f
                this.time = time; speed = if (walking) 0.5f else 10f
            })
            // The fix reaches the tripleg's buffer on a coroutine.
            Thread.sleep(500)
            // For the walking event, mode and other swap places (6 with 0.1 on 3).
            runBlocking { manager.processClassificationEvent(event(time, if (walking) 6 else 3, if (walking) 3 else 6), false) }
        }
        return manager
    }

    private fun process(manager: CATriplegManager, mode: Int, other: Int) {
        // Each processed event is 10 s after the last one; the !! needs testTimestamp to have been
        // set first, as storeCarTripleg does.
        manager.testTimestamp = manager.testTimestamp!! + 10_000
        runBlocking { manager.processClassificationEvent(event(manager.testTimestamp!!, mode, other), false) }
    }

    /**
     * By default the window covers everything from 0 up to now.
     */
    private fun triplegs(from: Long = 0, to: Long = System.currentTimeMillis()) =
        JSONArray(call("getClassifiedTriplegs", from, to).payload)

    /**
     * Reads straight from the database, without the bridge.
     */
    private fun storedTriplegs() = runBlocking { CAMotionClassifierDatabase.getDatabase(app).classificationEventDao().getTriplegs() }

    @Test
    fun initialiseMotionClassifier() {
        assertTrue(call("initialiseMotionClassifier").ok())
        // Without a framework the job still answers ok but creates no classifier.
        assertNull(CAMotionClassifier.getInstance())
        initialise()
        assertEquals(CAStatus.OK, CAMotionClassifier.getInstance()!!.isInitialized())
    }

    @Test
    fun isMotionClassifierInitialised() {
        call("initialiseMotionClassifier")
        assertEquals("f", call("isMotionClassifierInitialised").payload)
        // The framework's initializer reports a failure, so no classifier is created.
        startFramework()
        // An initializer told GENERAL_ERROR makes creation fail even though the framework was
        // started.
        CAManager.initializer = ServiceInitializer(app).apply { updateInitializationSubscribers(CAStatus.GENERAL_ERROR) }
        call("initialiseMotionClassifier")
        assertEquals("f", call("isMotionClassifierInitialised").payload)
        // Once the initializer is back on OK, the same job creates the classifier.
        CAManager.initializer = ServiceInitializer(app).apply { updateInitializationSubscribers(CAStatus.OK) }
        assertTrue(call("initialiseMotionClassifier").ok())
        assertEquals("t", call("isMotionClassifierInitialised").payload)
    }

    @Test
    fun enableMotionClassifier() {
        initialise()
        enable()
        // Enabling registers exactly one listener for each of the two provider classes on the
        // shadow SensorManager.
        assertEquals(setOf("AccelerometerSensorProvider", "OrientationSensorProvider"),
            shadowOf(sensors).listeners.map { it.javaClass.simpleName }.toSet())
    }

    @Test
    fun disableMotionClassifier() {
        initialise()
        enable()
        assertTrue(call("disableMotionClassifier").ok())
        idle()
        // Disabling removes every sensor listener.
        assertTrue(shadowOf(sensors).listeners.isEmpty())
        assertEquals("f", call("isMotionClassifierEnabled").payload)
        // Paused inside the stationary geofences, the classifier is disabled with the service it started.
        enable()
        (CAMotionClassifier.getInstance() as CAMotionClassifierImpl).onEvent(
            listOf(CAGeofence("MotionClassifierGeofence-Main", 52.52, 13.40, 50f)), 1, fix())
        assertTrue(call("disableMotionClassifier").ok())
        idle()
        // The foreground service is stopped along with the classifier.
        assertFalse((CAManager.instance!!.foregroundServiceManager as CAForegroundServiceManagerImpl).serviceActive)
    }

    @Test
    fun isMotionClassifierEnabled() {
        assertEquals("f", call("isMotionClassifierEnabled").payload)
        initialise()
        assertEquals("f", call("isMotionClassifierEnabled").payload)
        enable()
        assertEquals("t", call("isMotionClassifierEnabled").payload)
    }

    @Test
    fun setupMotionClassifierEventListener() {
        initialise()
        // The listener is opened before enable, so the first classification is pushed to it.
        val id = bridge.exec("CACordovaPlugin", "setupMotionClassifierEventListener")
        enable()
        // The device lies on its side (its x axis up) and moves as in a car: besides gravity, 0.05 g on each world
        // axis.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
            .setValues(floatArrayOf(0f, -0.70710677f, 0f, 0.70710677f)).build())
        // 100 identical samples. x is 1.05 g, which is gravity plus 0.05 g, and y and z carry
        // +0.05 g and −0.05 g.
        repeat(100) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(floatArrayOf(1.05f * 9.80665f, 0.05f * 9.80665f, -0.05f * 9.80665f)).build())
        }
        // The first classification comes after 50 s of samples at 100 Hz, on a fix.
        repeat(45) {
            shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix())
            idle()
            Thread.sleep(1000)
        }
        // Exactly one pushed answer is awaited, and single() fails on any other count.
        val answer = bridge.await(id, 1).single()
        assertTrue(answer.ok() && answer.keepCallback)
        val event = JSONObject(answer.payload).getJSONObject("event")
        val probabilities = event.getJSONArray("transportProbabilities")
        // The highest probability is at index 3, the car mode.
        assertEquals(3, (0 until probabilities.length()).maxBy { probabilities.getDouble(it) })
        assertEquals(52.52, event.getDouble("latitude"), 0.0)
    }

    @Test
    fun getClassificationEvents() {
        initialise()
        assertEquals("[]", call("getClassificationEvents", 0, System.currentTimeMillis()).payload)
        // Without the from and to arguments the job answers with this error.
        assertEquals("sError getting classification events. Arguments malformed.", call("getClassificationEvents").payload)
    }

    @Test
    fun getClassifiedTriplegs() {
        initialise()
        storeCarTripleg()
        // the window asked for: the tripleg of ten minutes ago is not in the hour before that
        assertEquals(0, triplegs(to = System.currentTimeMillis() - 3_600_000).length())
        val triplegs = triplegs()
        assertEquals(1, triplegs.length())
        val tripleg = triplegs.getJSONObject(0)
        assertEquals("car", tripleg.getString("majorityMode"))
        // distinct drops the repeated points where the walking event shared 52.503, leaving the
        // four car latitudes.
        val points = CAPolylineDecoder.decode(tripleg.getString("polyline")).distinct()
        assertEquals((0..3).map { 52.5 + 0.001 * it }, points.map { it.latitude })
    }

    @Test
    fun storedTriplegRecords() {
        initialise()
        val manager = storeCarTripleg()
        val dao = CAMotionClassifierDatabase.getDatabase(app).classificationEventDao()
        // The record found at timestamp 0 is the stored tripleg with the lowest id, the car one.
        assertEquals(storedTriplegs().minBy { it.id }, runBlocking { dao.triplegRecordWithTimestamp(0) })
        // The event's own probabilities stay as the classifier gave them, also when the window boosts its mode (the
        // last speed is over 11 s old, so no speed weights them first).
        manager.testTimestamp = manager.testTimestamp!! + 20_000
        val car = event(manager.testTimestamp!!, 3, 6)
        // Keeps a reference to the event's own array, which is compared afterwards with a freshly
        // built event's values.
        val probabilities = car.probabilities
        runBlocking { manager.processClassificationEvent(car, false) }
        assertArrayEquals(event(0, 3, 6).probabilities, probabilities, 0.0)
        // That was the first car event on the walking tripleg; the third ends it, and only the two added are taken
        // off again.
        process(manager, 3, 6)
        process(manager, 3, 6)
        // onFoot == 1 picks the walking tripleg, and single fails if any other tripleg matches
        // too.
        assertEquals(0, storedTriplegs().single { it.onFoot == 1 }.car)
    }

    @Test
    fun fastFixesBreakTheWalkingTriplegOnce() {
        initialise()
        val manager = storeCarTripleg()
        // One more walking event, 10 s on, keeps the manager on the walking tripleg.
        process(manager, 6, 3)
        // Fixes faster than walking, in quick succession, break the walking tripleg once.
        repeat(5) {
            // Five fixes with the same timestamp at 3 m/s, on the last car latitude.
            manager.updateLocation(Location("fused").apply {
                latitude = 52.503; longitude = 13.4; accuracy = 10f; time = manager.testTimestamp!!; speed = 3f
            })
        }
        // Waits for a third stored tripleg, then one more second so that any further break would
        // show up.
        assertTrue(ProcessStart.idleUntil { storedTriplegs().size >= 3 })
        Thread.sleep(1000)
        // Sorted by id, that is the car and walking triplegs completed and the new one still open.
        assertEquals(listOf(true, true, false), storedTriplegs().sortedBy { it.id }.map { it.isCompleted })
    }

    @Test
    fun undergroundTriplegCompletedOnce() {
        val underground = CAUndergroundTriplegManager(CAMotionClassifierStorage(app))
        // Id 1, with zero probabilities and counts over nine modes, and no locations yet.
        val tripleg = CATripleg(1, DoubleArray(9), IntArray(9), mutableListOf())
        underground.tripleg = tripleg
        // Two accurate fixes in quick succession: the first completes the tripleg, the second finds none.
        repeat(2) { underground.completeUndergroundTriplegIfLocationAccurate(fix()) }
        // Only the first call added a location.
        assertEquals(1, tripleg.locations.size)
    }

    @Test
    fun clearLocalCache() {
        initialise()
        storeCarTripleg()
        // clearLocalCache empties the stored triplegs.
        assertTrue(call("clearLocalCache").ok())
        assertTrue(storedTriplegs().isEmpty())
    }

    @Test
    fun reset() {
        initialise()
        storeCarTripleg()
        // Reset drops the classifier and empties the database in the same job.
        assertTrue(call("reset").ok())
        assertNull(CAMotionClassifier.getInstance())
        assertEquals("f", call("isMotionClassifierInitialised").payload)
        assertTrue(storedTriplegs().isEmpty())
    }
}
