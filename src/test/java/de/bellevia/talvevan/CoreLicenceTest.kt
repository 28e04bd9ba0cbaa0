/*
 * Checks the plug-in's licence jobs against the framework: initialisation with no key,
 * initialisation with a key the framework refuses, and the remote data deletion that needs a core
 * past the licence. Each test uses a new Bridge. The framework's own status is read from the log
 * lines Robolectric captures, because the bridge answer only tells success or failure.
 */
package de.bellevia.talvevan

import cabackend.CaBackend
import de.quaralix.mova.Bridge
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.ProcessStart
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The licence jobs: no key, a key that is refused, and the server data wipe behind the licence. */
@RunWith(RobolectricTestRunner::class)
class CoreLicenceTest {
    private lateinit var bridge: Bridge

    @Before
    fun setUp() {
        bridge = Bridge()
    }

    private fun call(action: String, vararg args: Any) = bridge.call("CACordovaPlugin", action, *args)

    /**
     * Takes the latest matching log message, so an earlier initialisation in the same run is not
     * read; last throws if none was logged.
     */
    private fun initialisationResult() = ShadowLog.getLogs().last { it.msg.startsWith("CACore initialisation result") }.msg

    @Test
    fun initialiseCoreWithoutKey() {
        assertEquals("sFailed to initialise CACore. Status: MISSING_LICENSE_KEY", call("initialiseCore").payload)
        assertEquals("CACore initialisation result: MISSING_LICENSE_KEY", initialisationResult())
        assertNull(CAManager.instance)
    }

    @Test
    fun setLicenseKeyThenInitialiseCoreIsRefused() {
        // a listener added before any initialisation is told its result
        val told = mutableListOf<CAStatus>()
        CAManager.addInitializationDoneListener { told += it }
        // The key is the second argument. It is accepted when set, and its syntax is only refused
        // at initialisation.
        assertTrue(call("setLicenseKey", "", "AAAA-BBBB-CCCC-DDDD").ok())
        assertFalse(call("initialiseCore").ok())
        assertEquals("CACore initialisation result: LICENSE_SYNTAX_ERROR", initialisationResult())
        // The listener is told on a later step, so the test waits until the list holds exactly the
        // one status; a second notice would also fail the comparison.
        assertTrue(ProcessStart.idleUntil { told == listOf(CAStatus.LICENSE_SYNTAX_ERROR) })
        assertNotEquals(CAStatus.OK, CAManager.isInitialized())
        // The refused key is not kept.
        assertNull(CAManager.authenticationManager!!.licenseKey)
        // With one argument, no key counts as supplied.
        assertEquals("sFailed to set licence key. No license key supplied.", call("setLicenseKey", "only one").payload)
    }

    @Test
    fun requestRemoteDataDeletion() {
        // Fails while no core exists.
        assertEquals("swipe request has failed", call("requestRemoteDataDeletion").payload)
        // Network and provider are started before the licence step, so the registrar reaches
        // CaBackend and registers exactly one user, which single() checks.
        ProcessStart.online()
        ProcessStart.startupProvider()
        val registrar = ProcessStart.pastLicence().authenticationManager.userRegistrar!!
        val userId = runBlocking { registrar.loadUserIds() }.single()
        assertTrue(userId in CaBackend.users)
        // The deletion removes that user from CaBackend.
        assertTrue(call("requestRemoteDataDeletion").ok())
        assertFalse(userId in CaBackend.users)
    }
}
