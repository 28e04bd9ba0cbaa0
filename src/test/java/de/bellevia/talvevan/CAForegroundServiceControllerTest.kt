/*
 * Checks the foreground service actions of CACordovaPlugin through a Bridge under Robolectric:
 * starting and stopping the service, the content of its notification, and the reports of location
 * sensing states. Before each test, setUp grants the notification permission and calls
 * ProcessStart.publish. The service notification is read back by its id 211 from the shadow
 * NotificationManager.
 */
package de.bellevia.talvevan

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import de.bellevia.talvevan.caframework.R
import de.quaralix.mova.Bridge
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.ProcessStart
import de.talvevan.caframework.foregroundService.CAForegroundServiceManagerImpl
import de.talvevan.caframework.sensing.LocationSensingState
import de.talvevan.caframework.sfl.motionclassifier.CAMotionClassifierImpl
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
class CAForegroundServiceControllerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var bridge: Bridge

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        bridge = Bridge()
        // The tests dereference CAManager.instance and CAManager.sensorManager with !!, so they
        // rely on both existing after this call.
        ProcessStart.publish()
    }

    /**
     * Null when no notification with id 211 is posted, as after stopForegroundService.
     */
    private fun shown(): Notification? = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(211)

    private fun text(key: String) = shown()!!.extras.getCharSequence(key).toString()

    /**
     * Reads the flag through the implementation class, so the test fails with a ClassCastException
     * if the manager is of another type.
     */
    private fun serviceActive() = (CAManager.instance!!.foregroundServiceManager as CAForegroundServiceManagerImpl).serviceActive

    @Test
    fun startAndStopForegroundService() {
        assertTrue(bridge.call(PLUGIN, "startForegroundService").ok())
        assertTrue(serviceActive())
        assertEquals("CA Notification Channel", shown()!!.channelId)

        assertTrue(bridge.call(PLUGIN, "stopForegroundService").ok())
        assertFalse(serviceActive())
        assertNull(shown())
    }

    @Test
    fun setupNotificationContentShapesTheServiceNotification() {
        // The icon is given by its drawable resource name and resolves to
        // R.drawable.ic_icon_location.
        assertTrue(bridge.call(PLUGIN, "setupNotificationContent", "Title", "Text", "Long text", "ic_icon_location").ok())
        bridge.call(PLUGIN, "startForegroundService")
        assertEquals("Title", text(Notification.EXTRA_TITLE))
        assertEquals("Text", text(Notification.EXTRA_TEXT))
        assertEquals("Long text", text(Notification.EXTRA_BIG_TEXT))
        assertEquals(R.drawable.ic_icon_location, shown()!!.smallIcon.resId)

        // Leaving out the icon name makes the call fail; toString shows the status and the payload
        // together.
        val malformed = bridge.call(PLUGIN, "setupNotificationContent", "Title", "Text", "Long text")
        assertEquals("ERROR(9) sError setting notification data. Arguments malformed", malformed.toString())
    }

    @Test
    fun updateNotificationContentRepostsItWithTheDefaultIconForAnUnknownName() {
        bridge.call(PLUGIN, "startForegroundService")
        bridge.call(PLUGIN, "setupNotificationContent", "Later", "Later text", "Later long text", "no_such_drawable")
        assertTrue(bridge.call(PLUGIN, "updateNotificationContent").ok())
        assertEquals("Later", text(Notification.EXTRA_TITLE))
        // no_such_drawable matches no resource, so ic_icon_crowdsensing is expected instead.
        assertEquals(R.drawable.ic_icon_crowdsensing, shown()!!.smallIcon.resId)
    }

    @Test
    fun subscribeToLocationSensingStateChangesPushesEachChangeOnce() {
        val id = bridge.exec(PLUGIN, "subscribeToLocationSensingStateChanges")
        // The first result only confirms the subscription; keepCallback leaves the callback open
        // for the pushes.
        assertTrue(bridge.await(id, 1)[0].keepCallback)
        // Feeds a state change straight into CAManager's sensor manager, as if
        // CAMotionClassifierImpl had reported it, so no real sensing is needed.
        CAManager.sensorManager!!.onStateChanged(LocationSensingState.ACTIVE, CAMotionClassifierImpl(app))
        assertEquals("""{"state":"active","module":"CAMotionClassifier"}""", bridge.await(id, 2)[1].payload)

        // A second subscription is refused while the first listener is still set.
        assertEquals("ERROR(9) sListener already set", bridge.call(PLUGIN, "subscribeToLocationSensingStateChanges").toString())
    }

    @Test
    fun getLocationSensorStatusReportsTheLastStateOfEachModule() {
        // Both modules start inactive and are listed in this order.
        val inactive = """[{"state":"inactive","module":"CACrowdSensingManager"},{"state":"inactive","module":"CAMotionClassifier"}]"""
        assertEquals(inactive, bridge.call(PLUGIN, "getLocationSensorStatus").payload)
        bridge.exec(PLUGIN, "subscribeToLocationSensingStateChanges")
        CAManager.sensorManager!!.onStateChanged(LocationSensingState.PASSIVE, CAMotionClassifierImpl(app))
        // Only the motion classifier's entry turns passive; the replace pattern matches just the
        // state followed by the CAMotion module name.
        assertEquals(inactive.replace("inactive\",\"module\":\"CAMotion", "passive\",\"module\":\"CAMotion"),
            bridge.call(PLUGIN, "getLocationSensorStatus").payload)
    }

    companion object {
        const val PLUGIN = "CACordovaPlugin"
    }
}
