/*
 * Tests the authentication manager's jobs on a process set up by pastLicence. Registration must
 * not log the OTP secret. An expired user id must be replaced once at the first validation. Wiping
 * another tag's data must keep the current ids. A synchronous heartbeat must return when the
 * statistics are unchanged. setUp resets the process and plants a Timber DebugTree, whose output
 * lands in ShadowLog.
 */
package de.talvevan.caframework.gpl.authenticationmanager

import android.app.Application
import cabackend.CaBackend
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.ProcessStart
import de.talvevan.caframework.gpl.authenticationmanager.userRegistrar.CAUserRegistrar
import de.talvevan.caframework.storage.user.CAUserRecord
import de.talvevan.caframework.storage.user.CAUserRecordDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import timber.log.Timber

/** The authentication manager's jobs: user registration and rotation, heartbeat, licence validity answer. */
@RunWith(RobolectricTestRunner::class)
class AuthenticationJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        ProcessStart.fresh()
        // Timber's trees are static and outlive a test, so a second tree is planted only if none
        // exists, which keeps log lines from being doubled.
        if (Timber.treeCount == 0) Timber.plant(Timber.DebugTree())
    }

    @Test
    fun registrationKeepsTheOtpSecretOutOfTheLog() {
        val core = ProcessStart.pastLicence()
        // Gson escapes the Base64 padding, so the secret is looked for without it.
        val secret = CaBackend.users[core.authenticationManager.userId]!!.otpSecret.trimEnd('=')
        // Every captured log message is searched for the secret as a substring.
        assertTrue(ShadowLog.getLogs().none { secret in it.msg })
    }

    @Test
    fun expiredUserIdRotatesOnceAtTheFirstValidation() {
        val core = ProcessStart.pastLicence()
        runBlocking {
            // A stored user record with id "expired" is what the first validation must replace.
            CAUserRecordDatabase.getDatabase(app).userRecordDao().insert(CAUserRecord().apply { userId = "expired" })
        }
        // Main runs the registrar's background loads only when the test idles it.
        val registrar = CAUserRegistrar(app, core.connectionManager, "", null, core.storageManager, Dispatchers.Main)
        runBlocking { registrar.validateUserId() }
        val rotated = runBlocking { registrar.loadUserId() }
        assertNotEquals("expired", rotated)
        assertEquals(rotated, registrar.getUserId())
        // A second validation must keep the rotated id, so rotation happens only once.
        runBlocking { registrar.validateUserId() }
        assertEquals(rotated, runBlocking { registrar.loadUserId() })
    }

    @Test
    fun wipeLocalUserDataOfAnotherTagKeepsTheCurrentTagsIds() {
        val registrar = ProcessStart.pastLicence().authenticationManager.userRegistrar!!
        val current = runBlocking { registrar.loadUserIds() }
        runBlocking { CAManager.wipeLocalUserDataByLocalTag("tag2") }
        // containsAll allows extra ids after the wipe but requires all ids loaded before it.
        assertTrue(runBlocking { registrar.loadUserIds() }.containsAll(current))
    }

    @Test
    fun heartbeatSyncReturnsWhenStatisticsAreUnchanged() {
        val auth = ProcessStart.pastLicence().authenticationManager as CAAuthenticationManagerImpl
        auth.sendHeartbeat()
        // The asynchronous heartbeat must first record a non-zero last heartbeat time, so the sync
        // call below runs with statistics unchanged.
        assertTrue(ProcessStart.idleUntil { auth.mCAAuthenticationManagerPrefs!!.getLastHeartbeatTime() != 0L })
        val beat = CoroutineScope(Dispatchers.IO).async { auth.sendHeartbeatSync() }
        // The sync call runs on IO while the main looper is pumped, and it must complete within 10
        // s.
        assertTrue(ProcessStart.idleUntil { beat.isCompleted })
    }
}
