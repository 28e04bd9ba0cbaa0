/*
 * Declares the contract for an authentication manager: a suspending initialize that takes
 * administrative data, a license key, connection settings and storage; license and heartbeat
 * operations; and read-only state such as user id, license key, operating mode and the offline and
 * grace-period flags.
 */
package de.talvevan.caframework.gpl.authenticationmanager

import de.talvevan.caframework.CAOperatingMode
import de.talvevan.caframework.CAServerConnectionConfig
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.LibraryInterface
import de.talvevan.caframework.administrativemanager.CAAdministrativeData
import de.talvevan.caframework.gpl.authenticationmanager.userRegistrar.CAUserRegistrar
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CAResponse
import de.talvevan.caframework.storage.CAStorageManager

abstract class CAAuthenticationManager : LibraryInterface {

    /**
     * Suspends and reports the outcome as a CAStatus rather than throwing.
     */
    abstract suspend fun initialize(
            administrativeData: CAAdministrativeData?,
            licenseKey: String,
            connectionConfig: CAServerConnectionConfig?,
            storageManager: CAStorageManager
    ): CAStatus

    abstract fun isLibrarySupported(libraryInterface: LibraryInterface): CAStatus

    abstract fun sendHeartbeat()

    /**
     * Suspending counterpart of sendHeartbeat that hands back the server response, or null when
     * no heartbeat was sent (offline mode, or statistics unchanged within a day).
     */
    abstract suspend fun sendHeartbeatSync(): CAResponse?

    abstract suspend fun performLicenseValidityCheck(): CAStatus

    /**
     * Internal and nullable, so a caller must handle the case where no registrar has been created.
     */
    abstract internal val userRegistrar: CAUserRegistrar?

    abstract fun clearSharedPreferences()

    abstract val userId: String?

    abstract val licenseKey: String?

    abstract val operatingMode: CAOperatingMode

    /**
     * Unlike the license and user id, these two flags are non-null.
     */
    abstract val isOfflineMode: Boolean

    abstract val isGracePeriod: Boolean
}
