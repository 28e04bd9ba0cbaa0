package de.talvevan.caframework.gpl.connectionmanager.worker

import cabackend.CaBackend
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.ProcessStart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WipeUserDataWorkerTest {
    @Test
    fun wipeRunByWorkManagerForgetsTheUserOnTheBackend() {
        ProcessStart.fresh()
        ProcessStart.online()
        ProcessStart.startupProvider()
        val core = ProcessStart.pastLicence()
        val userId = core.authenticationManager.userId
        assertTrue(userId in CaBackend.users)
        var status: CAStatus? = null
        core.connectionManager.wipeUserData { status = it }
        ProcessStart.idleUntil { status != null }
        assertEquals(CAStatus.OK, status)
        assertFalse(userId in CaBackend.users)
    }
}
