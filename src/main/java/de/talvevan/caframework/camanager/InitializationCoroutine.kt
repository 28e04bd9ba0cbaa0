/*
 * Runs the startup sequence of a CAManagerImpl: the connection manager is initialized first, then
 * administrative data is fetched from it and passed to the authentication manager along with the
 * config's license key, server config and a new storage manager. One status variable carries the
 * outcome. On a connection failure the listener gets that failure; otherwise it gets the
 * authentication result. The manager's connectionManager and authenticationManager must exist
 * before run is called. Whatever the outcome, the updating process is started and the listener
 * notified.
 */
package de.talvevan.caframework.camanager

import de.talvevan.caframework.CAManager
import de.talvevan.caframework.CAManagerConfig
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.OnInitializationDoneListener
import de.talvevan.caframework.administrativemanager.CAAdministrativeDataType
import de.talvevan.caframework.storage.CAStorageManagerImpl
import timber.log.Timber

internal class InitializationCoroutine(
    private val manager: CAManagerImpl,
    private val config: CAManagerConfig,
    private val listener: OnInitializationDoneListener?
) {

    suspend fun run() {
        // Initialize ConnectionManager
        var initializationStatus = manager.connectionManager.initialize(config)
        if (initializationStatus != CAStatus.OK) {
            Timber.e("initialize(): Failed to initialize connection manager [%s]", initializationStatus)
        } else {
            // initialize storage manager
            val storageManager = CAStorageManagerImpl(manager.mAppContext)

            // Get administrative data from the connection manager
            val data = manager.connectionManager.getData(manager.administrativeDataType)
            val authenticationManager = manager.authenticationManager
            val administrativeData = CAAdministrativeDataType.getCAAdministrativeData(data)

            // Initialize Authentication Manager
            initializationStatus = authenticationManager.initialize(
                administrativeData, config.licenseKey, config.serverConnectionConfig, storageManager)

            // OFFLINE_MODE_ACTIVE counts as success here, so the manager is marked initialized and
            // the listener receives OFFLINE_MODE_ACTIVE rather than OK.
            if (initializationStatus != CAStatus.OK &&
                initializationStatus != CAStatus.OFFLINE_MODE_ACTIVE) {
                // After releasing the connection manager on this path, execution still reaches
                // startUpdatingProcess below.
                Timber.e("initialize(): Failed to initialize authentication manager [%s]", initializationStatus)
                // release connection manager
                manager.connectionManager.release()
            } else {
                // the initialization was successful
                manager.mIsInitialized = true

                /* check for a rotation period override. this is checked on every initialization */
                CAManager.userIdRotationPeriod?.let {
                    // The override is applied only when a registrar exists; with a null registrar
                    // the null-aware call does nothing.
                    Timber.v("Found userIdRotationPeriod: " + it + " specified. Registrar: " + manager.authenticationManager.userRegistrar)
                    manager.authenticationManager.userRegistrar?.setRotationPeriod(it)
                }
            }
        }

        // start the updating process
        manager.connectionManager.startUpdatingProcess()
        listener?.onInitializationDone(initializationStatus)
    }
}
