package de.bellevia.talvevan

import de.quaralix.mova.Bridge
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.ProcessStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The licence jobs: no key, and a key that is refused. */
@RunWith(RobolectricTestRunner::class)
class CoreLicenceTest {
    private lateinit var bridge: Bridge

    @Before
    fun setUp() {
        ProcessStart.fresh(CACoreWrapper::class.java, CACrowdSensingWrapper::class.java, CAMotionClassifierWrapper::class.java,
            CAPermissionHandler::class.java, CAForegroundServiceController::class.java)
        bridge = Bridge()
    }

    private fun call(action: String, vararg args: Any) = bridge.call("CACordovaPlugin", action, *args)

    private fun initialisationResult() = ShadowLog.getLogs().last { it.msg.startsWith("CACore initialisation result") }.msg

    @Test
    fun initialiseCoreWithoutKey() {
        assertTrue(call("initialiseCore").ok())
        assertEquals("CACore initialisation result: MISSING_LICENSE_KEY", initialisationResult())
        assertNull(CAManager.instance)
    }

    @Test
    fun setLicenseKeyThenInitialiseCoreIsRefused() {
        assertTrue(call("setLicenseKey", "", "AAAA-BBBB-CCCC-DDDD").ok())
        assertTrue(call("initialiseCore").ok())
        assertEquals("CACore initialisation result: LICENSE_SYNTAX_ERROR", initialisationResult())
        assertNotEquals(CAStatus.OK, CAManager.isInitialized())
        assertNull(CAManager.authenticationManager!!.licenseKey)
        assertEquals("sFailed to set licence key. No license key supplied.", call("setLicenseKey", "only one").payload)
    }
}
