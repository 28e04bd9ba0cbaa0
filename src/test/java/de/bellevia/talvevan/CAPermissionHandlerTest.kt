/*
 * Checks the plugin's permission actions under Robolectric. A request action opens the permission
 * dialog, and request answers it by granting or denying and feeding the result back into the
 * bridge's activity. The status actions read the granted permissions directly. A request made
 * after a denial opens the app's details settings instead of asking again.
 */
package de.bellevia.talvevan

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.provider.Settings
import de.quaralix.mova.Bridge
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CAPermissionHandlerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var bridge: Bridge

    @Before
    fun setUp() {
        bridge = Bridge()
    }

    /** Calls the action and answers the permission dialog it opens as the user would; returns the job's answer. */
    private fun request(action: String, granted: Boolean): String {
        // exec, because the answer arrives only after the permission result has been delivered.
        val id = bridge.exec(PLUGIN, action)
        // The shadow activity records the last permission request; its code and permissions are
        // echoed back below.
        val asked = shadowOf(bridge.activity).lastRequestedPermission
        // Granting in the shadow app as well makes the platform's permission state agree with the
        // result reported below.
        if (granted) shadowOf(app).grantPermissions(*asked.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same result, delivered by calling
        // onRequestPermissionsResult directly as the user's answer.
        bridge.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
        return bridge.await(id, 1)[0].payload
    }

    /**
     * Robolectric's nextStartedActivity takes the activity off its queue, so each call checks the
     * next recorded start.
     */
    private fun openedSettings() = shadowOf(app).nextStartedActivity.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS

    @Test
    fun requestPermissionsAnswersGranted() {
        assertEquals("sGRANTED", request("requestPermissions", true))
    }

    @Test
    fun requestPermissionsAnswersDeniedThenOpensTheSettings() {
        assertEquals("sDENIED", request("requestPermissions", false))
        // After a denial, the same request answers OK at once and opens the settings rather than
        // the dialog.
        assertEquals("OK sOK", bridge.call(PLUGIN, "requestPermissions").toString())
        assertEquals(true, openedSettings())
    }

    @Test
    fun getPermissionsStatusNeedsFineAndCoarseLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Coarse location alone still reads DENIED; GRANTED needs fine location too.
        assertEquals("sDENIED", bridge.call(PLUGIN, "getPermissionsStatus").payload)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        assertEquals("sGRANTED", bridge.call(PLUGIN, "getPermissionsStatus").payload)
    }

    @Test
    fun requestNotificationPermissionAnswersGranted() {
        assertEquals("sGRANTED", request("requestNotificationPermission", true))
    }

    @Test
    fun requestNotificationPermissionAnswersDeniedThenOpensTheSettings() {
        assertEquals("sDENIED", request("requestNotificationPermission", false))
        assertEquals("OK sOK", bridge.call(PLUGIN, "requestNotificationPermission").toString())
        assertEquals(true, openedSettings())
    }

    @Test
    fun getNotificationsPermissionStatus() {
        // Notifications read DENIED here because, unlike CAForegroundServiceControllerTest, this
        // setUp grants nothing.
        assertEquals("sDENIED", bridge.call(PLUGIN, "getNotificationsPermissionStatus").payload)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals("sGRANTED", bridge.call(PLUGIN, "getNotificationsPermissionStatus").payload)
    }

    companion object {
        /**
         * Both test classes address the same plugin name.
         */
        const val PLUGIN = CAForegroundServiceControllerTest.PLUGIN
    }
}
