/*
 * Tests the FCM messaging service. A messaging event with type "2" must make the app broadcast one
 * user-feedback request with request type 4. A new token must be broadcast to the app's own
 * package and end up in the backend user's statistics.
 */
package de.talvevan.caframework.fcm

import android.app.Application
import android.content.Intent
import android.os.Looper
import cabackend.CaBackend
import de.talvevan.caframework.ProcessStart
import de.talvevan.caframework.gpl.connectionmanager.CAConnectionManagerGCMHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MessagingServiceFCMTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Returns the broadcasts the application has sent so far that carry the given action.
     */
    private fun broadcasts(action: String) = shadowOf(app).broadcastIntents.filter { it.action == action }

    @Test
    fun deliveredMessagePushAsksTheAppForUserInput() {
        ProcessStart.fresh()
        ProcessStart.publish(initialised = true)
        val push = Intent("com.google.firebase.MESSAGING_EVENT").putExtra("type", "2")
        // Resolves which service the manifest declares for the messaging action, so the test also
        // covers the manifest entry.
        val declared = app.packageManager.resolveService(Intent(push).setPackage(app.packageName), 0)!!.serviceInfo.name
        assertEquals(MessagingServiceFCM::class.java.name, declared)
        // The push intent given to buildService is what onStartCommand receives; the flags are 0
        // and the start id is 1.
        Robolectric.buildService(MessagingServiceFCM::class.java, push).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idle()
        val requests = broadcasts("${app.packageName}.userfeedbackrequested")
        assertEquals(listOf(4), requests.map { it.getIntExtra("requestTypeId", -1) })
    }

    @Test
    fun newTokenReachesTheBackendWithTheNextHeartbeat() {
        ProcessStart.fresh()
        val core = ProcessStart.pastLicence()
        Robolectric.buildService(MessagingServiceFCM::class.java).create().get().onNewToken("token-1")
        assertEquals(listOf(app.packageName), broadcasts(CAConnectionManagerGCMHandler.BROADCAST_TOKEN).map { it.`package` })
        // The token goes up with the next heartbeat, which runs asynchronously, so the backend
        // user's statistics are polled for up to 10 s.
        assertTrue(ProcessStart.idleUntil {
            CaBackend.users[core.authenticationManager.userId]?.statistics.toString().contains("\"token-1\"")
        })
    }
}
