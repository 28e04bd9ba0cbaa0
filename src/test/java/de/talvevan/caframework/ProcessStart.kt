/*
 * Resets process-wide state for Robolectric tests that share a JVM, and builds the framework in a
 * chosen state. fresh clears the given classes' static "instance" fields and CAManager's instance
 * and initializer. publish creates a CAManagerImpl and installs it as CAManager.instance.
 * pastLicence builds on publish: it starts the connection manager, sets the authentication fields
 * and waits for a user id. Tests call fresh before publish or pastLicence. idleUntil, online and
 * startupProvider help tests drive the looper, the network state and WorkManager.
 */
package de.talvevan.caframework

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import cabackend.CaBackend
import de.talvevan.caframework.camanager.CAManagerImpl
import de.talvevan.caframework.gpl.authenticationmanager.CAAuthenticationManagerImpl
import de.talvevan.caframework.gpl.authenticationmanager.CAAuthenticationManagerPrefs
import de.talvevan.caframework.gpl.authenticationmanager.userRegistrar.CAUserRegistrar
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * A new process of the app for tests that share one JVM: process singletons unset and, on request, the manifest's
 * androidx.startup provider created as Android creates it at process start (it starts WorkManager).
 */
object ProcessStart {
    /**
     * Sets a static field by reflection (null receiver). The field must be declared on owner
     * itself; a missing name throws NoSuchFieldException.
     */
    private fun setStatic(owner: Class<*>, name: String, value: Any?) =
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    fun fresh(vararg singletons: Class<*>) {
        // Every class passed must declare a static field named "instance".
        for (owner in singletons) setStatic(owner, "instance", null)
        CAManager.instance = null
        CAManager.initializer = null
    }

    /** The framework as CAManager publishes it before its own initialisation runs; initialised: as past the licence check. */
    internal fun publish(initialised: Boolean = false): CAManagerImpl {
        val app: Application = RuntimeEnvironment.getApplication()
        val manager = CAManagerImpl.initialize(app)
        // The flag is set directly, not by running the manager's own initialisation; it defaults
        // to false, the state before the licence check.
        manager.mIsInitialized = initialised
        CAManager.instance = manager
        return manager
    }

    /**
     * The framework on the backend stand-in in the state an accepted licence leaves (the test's own setup): the
     * connection manager started on the initial content, and what the authentication manager's initialisation sets
     * after a valid licence check, a registered user included.
     */
    internal fun pastLicence(): CAManagerImpl {
        CaBackend.start()
        val app: Application = RuntimeEnvironment.getApplication()
        val core = publish(initialised = true)
        // Reads the initial content from the test application's assets; the file has to be there
        // or open throws.
        val content = app.assets.open("sis_init/sis_initial_file.json").reader().readText()
        // runBlocking finishes the connection manager's initialisation first, because the upload
        // URL below is built from its upload host.
        runBlocking { core.connectionManager.initialize(CAManagerConfig(content, "", CAServerConnectionConfig.Builder().build())) }
        (core.authenticationManager as CAAuthenticationManagerImpl).apply {
            mLicenseKey = ""
            mCAAuthenticationManagerPrefs = CAAuthenticationManagerPrefs(app)
            mSystemStatisticsUploadUrl = "https://${core.connectionManager.getUploadHost()}/users"
            _userRegistrar = CAUserRegistrar(app, core.connectionManager, "", CaBackend.REGISTRATION_KEY, core.storageManager)
            // _userRegistrar was just assigned, so the !! cannot fail here.
            runBlocking { _userRegistrar!!.validateUserId() }
        }
        // The user id may only appear after work posted to the main looper runs, so the looper is
        // pumped for up to 10 s. The Boolean is ignored, so pastLicence returns even if no id
        // appeared.
        idleUntil { core.authenticationManager.userId != null }
        return core
    }

    /** Runs the main looper until the condition holds, while other threads work too; 10 s at the most. */
    fun idleUntil(condition: () -> Boolean): Boolean {
        // The condition is checked before every round and once more at the end; that last value is
        // returned, so false means the 10 s ran out.
        val end = System.currentTimeMillis() + 10000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        return condition()
    }

    /** The device on a validated Wi-Fi network, which WorkManager's network constraint asks for. */
    fun online() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // The capabilities are attached to whichever network is currently active.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /**
     * Clears the static AppInitializer and WorkManager instances left by earlier tests, then
     * creates the startup provider for this test's application. The authority must match the
     * provider declared in the manifest.
     */
    fun startupProvider() {
        setStatic(AppInitializer::class.java, "sInstance", null)
        setStatic(WorkManagerImpl::class.java, "sDefaultInstance", null)
        setStatic(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "de.quaralix.mova.androidx-startup")
    }
}
