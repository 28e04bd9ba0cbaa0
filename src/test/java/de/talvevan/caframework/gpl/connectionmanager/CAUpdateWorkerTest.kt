package de.talvevan.caframework.gpl.connectionmanager

import cabackend.CaBackend
import de.talvevan.caframework.ProcessStart
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CAUpdateWorkerTest {
    @Test
    fun updateRunByWorkManagerBringsTheBackendsNewContent() {
        ProcessStart.fresh()
        ProcessStart.online()
        ProcessStart.startupProvider()
        val core = ProcessStart.pastLicence()
        val initial = RuntimeEnvironment.getApplication().assets.open("sis_init/sis_initial_file.json").reader().readText()
        // publish stores the edited admin section as a string and sets a new ETag, so the next
        // update request no longer gets 304 and receives the new content.
        CaBackend.publish("admin", org.json.JSONObject(initial).getJSONObject("admin").apply {
            getJSONObject("updateData").put("updateInterval", 120)
        }.toString())
        runBlocking { core.connectionManager.requestUpdateImmediately() }
        val connectionManager = core.connectionManager as CAConnectionManagerImpl
        // The interval is published as 120 and read back as 120_000, so it is kept in
        // milliseconds. idleUntil waits because the content may arrive only after
        // requestUpdateImmediately returns.
        assertTrue(ProcessStart.idleUntil { connectionManager.updateData?.updateInterval == 120_000 })
        assertTrue(connectionManager.getTimeOfLastUpdateRequest() > 0)
        assertTrue(connectionManager.getTimeOfLastUpdate() > 0)
    }

    @Test
    fun updateAfterReturnToForegroundShortensTheIntervalTowardsTheForegroundOne() {
        ProcessStart.fresh()
        ProcessStart.online()
        ProcessStart.startupProvider()
        val connectionManager = ProcessStart.pastLicence().connectionManager as CAConnectionManagerImpl
        // The upload interval starts at 900_000; after onForegroundMode the test waits for half of
        // it, 450_000.
        assertEquals(900_000, connectionManager.getUploadInterval())
        connectionManager.connectionManagerUpdateHandler!!.onForegroundMode()
        assertTrue(ProcessStart.idleUntil { connectionManager.getUploadInterval() == 450_000 })
    }
}
