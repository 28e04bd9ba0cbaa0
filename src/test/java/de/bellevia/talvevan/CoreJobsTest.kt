package de.bellevia.talvevan

import android.os.Looper
import cabackend.CaBackend
import de.quaralix.mova.Bridge
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.CAManagerConfig
import de.talvevan.caframework.CAServerConnectionConfig
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.camanager.CAManagerImpl
import de.talvevan.caframework.gpl.authenticationmanager.CAAuthenticationManagerImpl
import de.talvevan.caframework.gpl.authenticationmanager.CAAuthenticationManagerPrefs
import de.talvevan.caframework.gpl.authenticationmanager.userRegistrar.CAUserRegistrar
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
        // The plug-in's wrappers and the framework are process singletons that outlive a test.
        listOf(CACoreWrapper::class.java, CACrowdSensingWrapper::class.java, CAMotionClassifierWrapper::class.java,
            CAPermissionHandler::class.java, CAForegroundServiceController::class.java).forEach {
            it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        CAManager.instance = null
        CAManager.initializer = null
        bridge = Bridge()
    }

    /** Behind the licence (the test's own setup): the authentication manager as an accepted licence leaves it. */
    private fun startCore(): CAManagerImpl {
        CaBackend.start()
        val core = CAManagerImpl.initialize(context)
        val content = context.assets.open("sis_init/sis_initial_file.json").reader().readText()
        assertEquals(CAStatus.OK, runBlocking {
            core.connectionManager.initialize(CAManagerConfig(content, "", CAServerConnectionConfig.Builder().build()))
        })
        (core.authenticationManager as CAAuthenticationManagerImpl).apply {
            mLicenseKey = "behind the licence"
            mCAAuthenticationManagerPrefs = CAAuthenticationManagerPrefs(context)
            _userRegistrar = CAUserRegistrar(context, core.connectionManager, "behind the licence",
                CaBackend.REGISTRATION_KEY, core.storageManager)
        }
        core.mIsInitialized = true
        CAManager.instance = core
        return core
    }

    private fun call(action: String, vararg args: Any) = bridge.call("CACordovaPlugin", action, *args)

    private fun userIds(core: CAManagerImpl) = runBlocking { core.authenticationManager.userRegistrar!!.loadUserIds() }

    @Test
    fun isCoreInitialised() {
        assertEquals("f", call("isCoreInitialised").payload)
        assertTrue(call("initialiseCore").ok())
        assertEquals("t", call("isCoreInitialised").payload)
    }

    @Test
    fun setLocalTag() {
        val core = startCore()
        assertTrue(call("setLocalTag", "", "tag2").ok())
        assertEquals("tag2", core.localTAG)
        assertEquals(1, userIds(core).size)
        assertTrue(userIds(core).single() in CaBackend.users)
        val noTag = call("setLocalTag", "tag3")
        assertFalse(noTag.ok())
        assertEquals("sFailed to set local tag. No local tag supplied.", noTag.payload)
    }

    @Test
    fun clearLocalCache() {
        val core = startCore()
        runBlocking { core.authenticationManager.userRegistrar!!.storeUserId("old") }
        assertTrue(call("clearLocalCache").ok())
        val ids = userIds(core)
        assertFalse("old" in ids)
        assertTrue(ids.single() in CaBackend.users)
    }

    @Test
    fun reset() {
        assertEquals("swipe request has failed", call("reset").payload)
        val core = startCore()
        runBlocking { core.authenticationManager.userRegistrar!!.storeUserId("old") }
        CAManager.setLicenseKey(context, "stored key")
        assertTrue(call("reset").ok())
        assertNull(CAManager.instance)
        assertFalse("old" in userIds(core))
        assertNull(context.getSharedPreferences("sis_custom_configuration", 0).getString("sis_license_key", null))
    }

    @Test
    fun startListeningForUserInputRequest() {
        val id = bridge.exec("CACordovaPlugin", "startListeningForUserInputRequest")
        CAManagerImpl.initialize(context).userInputWrapper.requestUserInput(CAUserInputType.CROWD_SENSING_AGREEMENT_REQUESTED) {}
        val answers = bridge.await(id, 2)
        assertTrue(answers.all { it.ok() && it.keepCallback })
        assertEquals("crowdPermission", JSONObject(answers[1].payload).getString("type"))
        assertEquals("sinputWrapper listener already set", call("startListeningForUserInputRequest").payload)
    }

    @Test
    fun sendUserInputResponse() {
        val id = bridge.exec("CACordovaPlugin", "startListeningForUserInputRequest")
        var granted: Any? = null
        CAManagerImpl.initialize(context).userInputWrapper.requestUserInput(CAUserInputType.CROWD_SENSING_AGREEMENT_REQUESTED) {
            granted = it
        }
        bridge.await(id, 2)
        assertEquals("t", call("sendUserInputResponse", true).payload)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, granted)
    }
}
