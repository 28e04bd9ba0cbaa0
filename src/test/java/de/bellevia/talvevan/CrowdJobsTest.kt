/*
 * Tests the crowd-sensing jobs of the plug-in against a framework started by the test itself, with
 * no licence check. startFramework builds a core whose content holds a schedule with one session,
 * s1, over a square zone. It installs that core as CAManager.instance, wrapped so attachSFL
 * accepts the crowd library when licensed is true. initialise then runs initialiseCrowdSensing
 * through the Bridge. Tests reach the session handlers through CACrowdSensingManager.instance and
 * feed them fixes with onGeofenceEvent, then read the results through getActiveSessions, the event
 * listener or CaBackend.
 */
package de.bellevia.talvevan

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import cabackend.CaBackend
import de.quaralix.mova.Bridge
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.CAManagerConfig
import de.talvevan.caframework.CAManagerInterface
import de.talvevan.caframework.CAServerConnectionConfig
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.LibraryInterface
import de.talvevan.caframework.ProcessStart
import de.talvevan.caframework.camanager.CAManagerImpl
import de.talvevan.caframework.gpl.authenticationmanager.CAAuthenticationManagerImpl
import de.talvevan.caframework.gpl.authenticationmanager.CAAuthenticationManagerPrefs
import de.talvevan.caframework.gpl.authenticationmanager.userRegistrar.CAUserRegistrar
import de.talvevan.caframework.service.ServiceInitializer
import de.talvevan.caframework.sfl.crowd.CACrowdSensingManager
import de.talvevan.caframework.sfl.crowd.CrowdPreferences
import de.talvevan.caframework.sfl.crowd.recording.CARecordingSessionHandler
import de.talvevan.caframework.sfl.crowd.recording.CASessionState.ACTIVE
import de.talvevan.caframework.sfl.crowd.recording.CASessionState.PENDING
import de.talvevan.caframework.storage.locations.CALocation
import de.talvevan.caframework.storage.locations.CALocationRecordStorage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CrowdJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var bridge: Bridge

    @Before
    fun setUp() {
        // The manager is a static singleton that outlives a test; without clearing it, the
        // not-initialised checks would see the previous test's manager.
        CACrowdSensingManager.instance = null
        bridge = Bridge()
    }

    /**
     * The test's own start behind the licence: an initialised framework holding the schedule in its
     * content, with the authentication manager as an accepted licence leaves it; the licence covers
     * crowd sensing when [licensed].
     */
    private fun startFramework(licensed: Boolean = true, rule: String = "") {
        // The connection manager is configured with the content holding the schedule, so session
        // s1 exists from the start.
        val core = CAManagerImpl.initialize(context)
        val status = runBlocking {
            core.connectionManager.initialize(CAManagerConfig(content(rule), "", CAServerConnectionConfig.Builder().build()))
        }
        assertEquals(CAStatus.OK, status)
        (core.authenticationManager as CAAuthenticationManagerImpl).apply {
            mLicenseKey = "behind the licence"
            mCAAuthenticationManagerPrefs = CAAuthenticationManagerPrefs(context)
            _userRegistrar = CAUserRegistrar(context, core.connectionManager, "behind the licence",
                CaBackend.REGISTRATION_KEY, core.storageManager)
        }
        // Marked initialised by hand, since no licence check ran.
        core.mIsInitialized = true
        // Unlicensed, the plain core is installed and attachSFL answers as the core does, which
        // gives NOT_SUPPORTED for crowd sensing. Licensed, a delegate answers OK for every
        // library.
        CAManager.instance = if (!licensed) core else object : CAManagerInterface by core {
            override fun attachSFL(sflLibrary: LibraryInterface) = CAStatus.OK
        }
        // An initializer already told OK, so jobs that wait for initialisation go on at once.
        CAManager.initializer = ServiceInitializer(context).apply { updateInitializationSubscribers(CAStatus.OK) }
    }

    private fun call(action: String, vararg args: Any) = bridge.call("CACordovaPlugin", action, *args)

    private fun initialise(rule: String = "") {
        startFramework(rule = rule)
        assertTrue(call("initialiseCrowdSensing").ok())
    }

    @Test
    fun isCrowdSensingInitialised() {
        assertEquals("f", call("isCrowdSensingInitialised").payload)
        initialise()
        assertEquals("t", call("isCrowdSensingInitialised").payload)
    }

    @Test
    fun initialiseCrowdSensingNeedsFrameworkAndLicence() {
        // With no framework the job is refused with NOT_INITIALIZED.
        val notInitialised = call("initialiseCrowdSensing")
        assertFalse(notInitialised.ok())
        assertEquals("sFailed to initialise CrowdSensing. Status: NOT_INITIALIZED", notInitialised.payload)
        startFramework(licensed = false)
        // A core that refuses the library gives NOT_SUPPORTED and leaves crowd sensing
        // uninitialised.
        assertEquals("sFailed to initialise CrowdSensing. Status: NOT_SUPPORTED", call("initialiseCrowdSensing").payload)
        assertEquals("f", call("isCrowdSensingInitialised").payload)
    }

    @Test
    fun setupCrowdSensingEventListenerPushesSessionEvents() {
        initialise()
        val id = bridge.exec("CACordovaPlugin", "setupCrowdSensingEventListener")
        // Enabling and then disabling pushes a session start and a session end after the
        // initialised notice; every answer keeps the callback open.
        call("setCrowdSensingEnabled", "", true)
        call("setCrowdSensingEnabled", "", false)
        val events = bridge.await(id, 3)
        assertEquals(listOf("sinitialised", "scacrowd_recording_session_started", "scacrowd_recording_session_ended"),
            events.map { it.payload })
        assertTrue(events.all { it.ok() && it.keepCallback })
    }

    @Test
    fun newScheduleDataComesThroughTheContentUpdate() {
        // Provider, network and CaBackend are started before initialise so that
        // requestUpdateImmediately can fetch the published schedule.
        ProcessStart.startupProvider()
        ProcessStart.online()
        CaBackend.start()
        initialise()
        val id = bridge.exec("CACordovaPlugin", "setupCrowdSensingEventListener")
        val schedule = JSONObject(content()).getJSONObject("schedule")
        // Copies s1 as s2 by going through its string form, so changing the copy's id leaves s1
        // untouched.
        schedule.getJSONArray("sessions").put(JSONObject(schedule.getJSONArray("sessions").getJSONObject(0).toString()).put("id", "s2"))
        CaBackend.publish("schedule", schedule.toString())
        // Fetches the new content at once instead of waiting for a periodic update.
        runBlocking { CAManager.connectionManager!!.requestUpdateImmediately() }
        // The new session's handler, built while crowd sensing is off, reports its end first.
        assertEquals(listOf("sinitialised", "scacrowd_recording_session_ended", "scacrowd_new_schedule_data"),
            bridge.await(id, 3).map { it.payload })
        // Both s1 and s2 are then listed.
        assertEquals(2, JSONArray(call("getAllSessions").payload).length())
    }

    @Test
    fun getAllSessions() {
        initialise()
        val session = JSONArray(call("getAllSessions").payload).getJSONObject(0)
        assertEquals("s1", session.getString("sessionId"))
        // The content gives uploadInterval 1, and the job reports 1000 for it.
        assertEquals(1000, session.getLong("uploadInterval"))
        val zone = session.getJSONArray("zones").getJSONObject(0)
        assertEquals(OUTLINE, zone.getString("outline"))
        // The extreme points come back as the content set them, with east at 13.1.
        assertEquals(13.1, zone.getJSONObject("extremePoints").getDouble("east"), 0.0)
    }

    @Test
    fun getActiveSessions() {
        initialise()
        call("setCrowdSensingEnabled", "", true)
        // Enabled, but with no fix in the zone yet, no session is active.
        assertEquals("[]", call("getActiveSessions").payload)
        // A fix inside the zone, as the geofence sensor hands it on.
        val fix = Location("gps").apply { latitude = 52.05; longitude = 13.05 }
        // Latitude 52.05 and longitude 13.05 lie inside the extreme points 52.0..52.1 and
        // 13.0..13.1.
        CACrowdSensingManager.instance!!.sessionHandlers.single().onGeofenceEvent(listOf(), 1, fix)
        assertEquals("s1", JSONArray(call("getActiveSessions").payload).getJSONObject(0).getString("sessionId"))
    }

    /** A daily rule with UNTIL and no INTERVAL steps one day at a time. */
    @Test
    fun dailySessionWithoutIntervalBecomesActive() {
        // UNTIL is three days ahead (3 × 86,400,000 ms), written in the UTC pattern from utc().
        // The trailing newline ends the rule line before END:VEVENT.
        initialise("RRULE:FREQ=DAILY;UNTIL=" + utc().format(Date(System.currentTimeMillis() + 3 * 86400_000)) + "\n")
        call("setCrowdSensingEnabled", "", true)
        CACrowdSensingManager.instance!!.sessionHandlers.single().onGeofenceEvent(listOf(), 1, fix(52.05))
        assertEquals("s1", JSONArray(call("getActiveSessions").payload).getJSONObject(0).getString("sessionId"))
    }

    /** Each exit from the zone within the schedule holds PENDING, for five minutes, before SCHEDULED. */
    @Test
    fun leavingTheZoneHoldsPendingEachTime() {
        initialise()
        call("setCrowdSensingEnabled", "", true)
        val session = CACrowdSensingManager.instance!!.sessionHandlers.single()
        // Latitude 52.05 is inside the zone's range of 52.0..52.1, and 52.5 is outside it. The
        // state is read right after each event.
        val states = listOf(52.05, 52.5, 52.5, 52.05, 52.5).map {
            session.onGeofenceEvent(listOf(), 1, fix(it))
            session.stateMachine.state
        }
        // The second exit in a row stays PENDING, and re-entry returns to ACTIVE.
        assertEquals(listOf(ACTIVE, PENDING, PENDING, ACTIVE, PENDING), states)
    }

    /** Jobs on the main looper run only when the test idles it, after the whole state change. */
    @Test
    fun enteringTheZoneStartsLocationTracking() {
        // Location permissions let the sensor manager grant the session a subscription.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        initialise()
        // Initialises the sensor manager so that sessions can subscribe to it.
        CAManager.sensorManager!!.initialize(null)
        call("setCrowdSensingEnabled", "", true)
        val manager = CACrowdSensingManager.instance!!
        // A second handler for the same session runs on the Main dispatcher, so its work waits for
        // the looper.
        val session = CARecordingSessionHandler(CAManager.instance!!, manager, manager.sessionHandlers.single().session, manager,
            scope = CoroutineScope(Dispatchers.Main))
        session.onGeofenceEvent(listOf(), 1, fix(52.05))
        // The subscription is not there right after the event; it is checked while
        // ProcessStart.idleUntil waits.
        assertTrue(ProcessStart.idleUntil { CAManager.sensorManager!!.hasActiveSubscription(session) })
    }

    @Test
    fun setCrowdSensingEnabled() {
        initialise()
        assertTrue(call("setCrowdSensingEnabled", "", true).ok())
        assertEquals("t", call("isCrowdSensingEnabled").payload)
        // With one argument the flag is missing, since it is read as the second argument.
        val badArgs = call("setCrowdSensingEnabled", true)
        assertFalse(badArgs.ok())
        assertEquals("sCould not set crowd sensing enabling flag. Missing argument.", badArgs.payload)
    }

    @Test
    fun isCrowdSensingEnabled() {
        // Before initialise there is no manager, so even the query fails.
        val noManager = call("isCrowdSensingEnabled")
        assertFalse(noManager.ok())
        assertEquals("sCould not read crowd sensing enabled flag. Missing CACrowdSensingManager instance.", noManager.payload)
        initialise()
        // A new manager starts disabled.
        assertEquals("f", call("isCrowdSensingEnabled").payload)
    }

    @Test
    fun clearLocalCacheDeletesRecordedLocations() {
        initialise()
        // Saves a location under the key crowdSensing with the local tag defaultTAG, the same pair
        // that the read below filters on.
        val storage = CALocationRecordStorage.create(context)
        runBlocking { storage.saveLocation("crowdSensing", location()) }
        assertTrue(call("clearLocalCache").ok())
        // After the clear, nothing is left for that key and tag.
        assertEquals(0, runBlocking(Dispatchers.IO) { storage.getAllLocations("crowdSensing", "defaultTAG").size })
    }

    @Test
    fun locationIsStoredUnderTheGivenKey() {
        val storage = CALocationRecordStorage.create(context)
        runBlocking { storage.saveLocation("upload", location()) }
        // The key passed to saveLocation decides where the location is found, not the type
        // crowdSensing set inside CALocation.
        assertEquals(1, runBlocking(Dispatchers.IO) { storage.getAllLocations("upload", "defaultTAG").size })
    }

    @Test
    fun resetClearsAndReleasesCrowdSensing() {
        initialise()
        // BUFFER is set so the test can see reset restore STREAM.
        CrowdPreferences.setUploadMode(context, "BUFFER")
        assertTrue(call("reset").ok())
        assertEquals("STREAM", CrowdPreferences.getUploadMode(context))
        // Reset releases the manager, so the enabled query fails as it did before any
        // initialisation.
        assertFalse(call("isCrowdSensingEnabled").ok())
        assertEquals("f", call("isCrowdSensingInitialised").payload)
    }

    @Test
    fun recordedLocationsReachTheBackend() {
        // CaBackend runs for the whole path, from user validation to the upload.
        CaBackend.start()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION)
        initialise()
        CAManager.sensorManager!!.initialize(null)
        // Validates the registrar's user id with the backend before recording starts.
        runBlocking { CAManager.authenticationManager!!.userRegistrar!!.validateUserId() }
        call("setCrowdSensingEnabled", "", true)
        val session = CACrowdSensingManager.instance!!.sessionHandlers.single()
        // The same fix serves both as the geofence event and as the location manager update below.
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.05; longitude = 13.05; accuracy = 5f
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        // In the zone, as the geofence sensor reports it: the session records through the location sensor.
        session.onGeofenceEvent(listOf(), 1, fix)
        assertTrue(ProcessStart.idleUntil { CAManager.sensorManager!!.hasActiveSubscription(session) })
        // The foreground service is started only after the subscription exists, and then the
        // location manager delivers the fix.
        assertTrue(call("startForegroundService").ok())
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        assertTrue(ProcessStart.idleUntil { CaBackend.uploads.isNotEmpty() })
        // Takes the first data entry of the first upload. Its coordinates come back as strings,
        // and transportModes as an empty array.
        val sent = JSONObject(CaBackend.uploads.first().toString()).getJSONArray("data").getJSONObject(0)
        assertEquals(listOf("s1", "location", "52.05", "13.05", "[]"), listOf(sent.getString("sessionId"),
            sent.getString("type"), sent.getString("latitude"), sent.getString("longitude"), sent.getString("transportModes")))
    }

    /** A fix at [lat] on the zone's middle longitude, as the geofence sensor hands it on. */
    private fun fix(lat: Double) = Location("gps").apply { latitude = lat; longitude = 13.05 }

    /**
     * The localTag matches the defaultTAG that the reads filter on, and sessionId ties the
     * location to s1.
     */
    private fun location() = CALocation(System.currentTimeMillis(), "crowdSensing", 0f, 13.05, 52.05, 5f, 0f,
        localTag = "defaultTAG", sessionId = "s1")

    private companion object {
        /** The square lat 52.0..52.1, lng 13.0..13.1. */
        const val OUTLINE = "_gk|H_ajnA?_pR_pR??~oR"

        // Builds a new formatter on every call because SimpleDateFormat keeps state. The pattern
        // is the iCalendar UTC date-time form.
        fun utc() = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'").apply { timeZone = TimeZone.getTimeZone("UTC") }

        /** The content with session s1, running from an hour ago to an hour ahead, repeated by [rule]. */
        fun content(rule: String = ""): String {
            val utc = utc()
            val now = System.currentTimeMillis()
            // DTSTART is an hour back and DTEND an hour ahead, so s1 is within its schedule while
            // the test runs. The rule, if any, goes just before END:VEVENT.
            val schedule = "BEGIN:VCALENDAR\nVERSION:2.0\nBEGIN:VEVENT\nDTSTART:${utc.format(Date(now - 3600_000))}\n" +
                "DTEND:${utc.format(Date(now + 3600_000))}\n${rule}END:VEVENT\nEND:VCALENDAR\n"
            // The zone's extreme points bound the same square as OUTLINE, so fixes are placed
            // inside or outside by latitude alone on longitude 13.05.
            val session = JSONObject()
                .put("id", "s1").put("schedule", schedule).put("uploadInterval", 1).put("userParticipation", true)
                .put("recordingQos", JSONObject("""{"sensingModality":0,"samplingRate":1000,"distanceFilter":0,"sensingMode":"event"}"""))
                .put("zones", JSONArray().put(JSONObject().put("outline", OUTLINE)
                    .put("extremePoints", JSONObject("""{"east":13.1,"west":13.0,"north":52.1,"south":52.0}"""))))
            // The app's initial content (settings pointing at the backend stand-in) with the schedule added.
            val initial = RuntimeEnvironment.getApplication().assets.open("sis_init/sis_initial_file.json").reader().readText()
            // The schedule goes under schedule.sessions, the path that
            // newScheduleDataComesThroughTheContentUpdate reads back and extends.
            return JSONObject(initial).put("schedule", JSONObject().put("sessions", JSONArray().put(session))).toString()
        }
    }
}
