/*
 * Drives the core jobs of the CACordovaPlugin through a new Bridge for each test, then checks both
 * the answer and the framework state behind it. Most tests first bring the framework past its
 * licence check with ProcessStart.pastLicence. They then compare the registrar's stored user ids
 * before and after a job. The listener tests open a kept callback with exec and collect the
 * answers pushed to it with await. The expected payloads carry booleans as t or f and messages
 * with a leading s.
 */
package de.bellevia.talvevan

import android.os.Looper
import cabackend.CaBackend
import de.quaralix.mova.Bridge
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.ProcessStart
import de.talvevan.caframework.camanager.CAManagerImpl
import de.talvevan.caframework.userInput.CAUserInputType
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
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

@RunWith(RobolectricTestRunner::class)
class CoreJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var bridge: Bridge

    @Before
    fun setUp() {
        bridge = Bridge()
    }

    /**
     * Every job goes to the same plug-in name, and args are spread as the job's argument list;
     * payload and ok() are read from the returned answer.
     */
    private fun call(action: String, vararg args: Any) = bridge.call("CACordovaPlugin", action, *args)

    /**
     * Runs the registrar's suspend loader to completion; the !! fails the test at once if the core
     * has no registrar yet.
     */
    private fun userIds(core: CAManagerImpl) = runBlocking { core.authenticationManager.userRegistrar!!.loadUserIds() }

    @Test
    fun isCoreInitialised() {
        // Without a licence key the core stays uninitialised, so the query answers f both before
        // and after the failed initialise.
        assertEquals("f", call("isCoreInitialised").payload)
        assertEquals("sFailed to initialise CACore. Status: MISSING_LICENSE_KEY", call("initialiseCore").payload)
        assertEquals("f", call("isCoreInitialised").payload)
    }

    @Test
    fun setLocalTag() {
        val core = ProcessStart.pastLicence()
        val before = userIds(core)
        // The tag is taken from the second argument. Setting it registers exactly one new user id,
        // and single() fails if none or several were added.
        assertTrue(call("setLocalTag", "", "tag2").ok())
        assertEquals("tag2", core.localTAG)
        assertTrue((userIds(core) - before).single() in CaBackend.users)
        // A single argument counts as no tag supplied.
        val noTag = call("setLocalTag", "tag3")
        assertFalse(noTag.ok())
        assertEquals("sFailed to set local tag. No local tag supplied.", noTag.payload)
    }

    @Test
    fun clearLocalCache() {
        val core = ProcessStart.pastLicence()
        val old = userIds(core).last()
        // Clearing replaces the user: the previous last id is gone, and the new last id is known
        // to CaBackend.
        assertTrue(call("clearLocalCache").ok())
        val ids = userIds(core)
        assertFalse(old in ids)
        assertTrue(ids.last() in CaBackend.users)
    }

    @Test
    fun reset() {
        // Before any core exists, reset fails with this text.
        assertEquals("swipe request has failed", call("reset").payload)
        val core = ProcessStart.pastLicence()
        val old = userIds(core).last()
        // Stores a key in shared preferences so the test can see reset remove it.
        CAManager.setLicenseKey(context, "stored key")
        assertTrue(call("reset").ok())
        // Reset clears the CAManager singleton. The registrar still held through core no longer
        // has the old id, and the stored key is gone.
        assertNull(CAManager.instance)
        assertFalse(old in userIds(core))
        assertNull(context.getSharedPreferences("sis_custom_configuration", 0).getString("sis_license_key", null))
    }

    @Test
    fun startListeningForUserInputRequest() {
        // exec returns the callback id. await(id, 2) collects two answers, and the request is the
        // second of them.
        val id = bridge.exec("CACordovaPlugin", "startListeningForUserInputRequest")
        ProcessStart.publish().userInputWrapper.requestUserInput(CAUserInputType.CROWD_SENSING_AGREEMENT_REQUESTED) {}
        val answers = bridge.await(id, 2)
        assertTrue(answers.all { it.ok() && it.keepCallback })
        assertEquals("crowdPermission", JSONObject(answers[1].payload).getString("type"))
        // A second listener is refused while the first is still set.
        assertEquals("sinputWrapper listener already set", call("startListeningForUserInputRequest").payload)
    }

    @Test
    fun sendUserInputResponse() {
        val id = bridge.exec("CACordovaPlugin", "startListeningForUserInputRequest")
        var granted: Any? = null
        ProcessStart.publish().userInputWrapper.requestUserInput(CAUserInputType.CROWD_SENSING_AGREEMENT_REQUESTED) {
            granted = it
        }
        // Waits for both answers so the request is pending before the response is sent.
        bridge.await(id, 2)
        assertEquals("t", call("sendUserInputResponse", true).payload)
        // The requester's callback runs on the main looper, so the looper is idled before granted
        // is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, granted)
    }
}
