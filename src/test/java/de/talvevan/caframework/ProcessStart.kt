package de.talvevan.caframework

import android.app.Application
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import de.talvevan.caframework.camanager.CAManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * A new process of the app for tests that share one JVM: process singletons unset and, on request, the manifest's
 * androidx.startup provider created as Android creates it at process start (it starts WorkManager).
 */
object ProcessStart {
    private fun setStatic(owner: Class<*>, name: String, value: Any?) =
        owner.getDeclaredField(name).apply { isAccessible = true }.set(null, value)

    fun fresh(vararg singletons: Class<*>) {
        for (owner in singletons) setStatic(owner, "instance", null)
        CAManager.instance = null
        CAManager.initializer = null
    }

    /** The framework as CAManager publishes it before its own initialisation runs; initialised: as past the licence check. */
    internal fun publish(initialised: Boolean = false): CAManagerImpl {
        val app: Application = RuntimeEnvironment.getApplication()
        val manager = CAManagerImpl.initialize(app)
        manager.mIsInitialized = initialised
        CAManager.instance = manager
        return manager
    }

    fun startupProvider() {
        setStatic(AppInitializer::class.java, "sInstance", null)
        setStatic(WorkManagerImpl::class.java, "sDefaultInstance", null)
        setStatic(WorkManagerImpl::class.java, "sDelegatedInstance", null)
        Robolectric.setupContentProvider(InitializationProvider::class.java, "de.quaralix.mova.androidx-startup")
    }
}
