/*
 * Runs wipeUserData twice against CaBackend. The first run must remove the registered user there,
 * report OK and leave unrelated WorkManager work queued. The second, after the stored OTP secret
 * is replaced, must report GENERAL_ERROR.
 */
package de.talvevan.caframework.gpl.connectionmanager.worker

import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import cabackend.CaBackend
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.ProcessStart
import de.talvevan.caframework.gpl.connectionmanager.CAUpdateWorker
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WipeUserDataWorkerTest {
    @Test
    fun wipeRunByWorkManagerForgetsTheUserOnTheBackendAndReportsARefusal() {
        ProcessStart.fresh()
        ProcessStart.online()
        ProcessStart.startupProvider()
        val core = ProcessStart.pastLicence()
        val userId = core.authenticationManager.userId
        assertTrue(userId in CaBackend.users)
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        // An update worker delayed by an hour stays queued throughout the test, so its state
        // afterwards shows whether the wipe cancelled work it does not own.
        val otherWork = OneTimeWorkRequest.Builder(CAUpdateWorker::class.java).setInitialDelay(1, TimeUnit.HOURS).build()
        workManager.enqueue(otherWork)
        var status: CAStatus? = null
        core.connectionManager.wipeUserData { status = it }
        // idleUntil keeps things running until the callback has set status.
        ProcessStart.idleUntil { status != null }
        assertEquals(CAStatus.OK, status)
        assertFalse(userId in CaBackend.users)
        assertEquals(WorkInfo.State.ENQUEUED, workManager.getWorkInfoById(otherWork.id).get()!!.state)
        // CaBackend's /forget answers 401 unless the bearer is a current TOTP of the registration
        // key or of a secret it issued; with this secret in place, the wipe below is expected to
        // be refused.
        core.authenticationManager.userRegistrar!!.setOtpSecret("AAAAAAAAAAAAAAAAAAAAAA==")
        status = null
        core.connectionManager.wipeUserData { status = it }
        ProcessStart.idleUntil { status != null }
        assertEquals(CAStatus.GENERAL_ERROR, status)
    }
}
