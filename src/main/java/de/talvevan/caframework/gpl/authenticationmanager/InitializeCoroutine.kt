/*
 * Initializes the authentication manager once. It checks the license, then either registers the
 * user and schedules the daily heartbeat, or enters offline mode. Setup runs only while
 * mIsInitialized is false, and it needs a system statistics upload URL and a license key that
 * getLicenseKey(true) accepts. Each failing step leaves the manager uninitialized, so a later call
 * runs the whole sequence again.
 */
package de.talvevan.caframework.gpl.authenticationmanager

import de.talvevan.caframework.CAManager
import de.talvevan.caframework.CAServerConnectionConfig
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.administrativemanager.CAAdministrativeData
import de.talvevan.caframework.gpl.authenticationmanager.userRegistrar.CAUserRegistrar
import de.talvevan.caframework.storage.CAStorageManager

import timber.log.Timber

internal suspend fun CAAuthenticationManagerImpl.initializeCoroutine(
        administrativeData: CAAdministrativeData?,
        licenseKey: String,
        connectionConfig: CAServerConnectionConfig?,
        storageDelegate: CAStorageManager
): CAStatus {

    // A repeated call on an initialized manager skips every step and returns OK.
    var returnCode = CAStatus.OK

    if (!mIsInitialized) {
        // Stays the result if administrativeData or its upload URL is null.
        returnCode = CAStatus.NO_DATA_PROVIDED
        if (administrativeData?.systemStatisticsUploadUrl != null) {
            // The key is stored before getLicenseKey(true) is called; it is cleared again when
            // that call returns null.
            mLicenseKey = licenseKey
            if (getLicenseKey(true) != null) {
                mCAServerConnectionConfig = connectionConfig
                mCAAuthenticationManagerPrefs = CAAuthenticationManagerPrefs(appContext)
                // The config, preferences and data-type listener are set up before the license
                // check runs.
                connectionManager.registerDataTypeListener(core.administrativeDataType, mOnDataTypeListener)

                /* Check if the initial license can be validated successfully */
                returnCode = performLicenseValidityCheck()
                when (returnCode) {
                    CAStatus.OK -> {

                        /* Setting up the default UserRegistrar with the custom upload host if given else fall back to the default host */
                        mSystemStatisticsUploadUrl = "https://${connectionManager.getUploadHost() ?: "in.statistics.example"}/users"
                        // The registrar is only created after a successful online check.
                        _userRegistrar = CAUserRegistrar(
                                appContext,
                                connectionManager,
                                licenseKey,
                                CAManager.registrationKey,
                                storageDelegate
                        )

                        val userRegistrarResult = _userRegistrar?.validateUserId()
                        Timber.d("Registration result: $userRegistrarResult")
                        // This early return skips the closing log and leaves mIsInitialized false,
                        // so the heartbeat is not scheduled.
                        if (userRegistrarResult != CAStatus.OK) {
                            return CAStatus.GENERAL_ERROR
                        }

                        /* Daily heartbeat request should always be scheduled */
                        scheduleDailyHeartbeatRequest()
                        mIsInitialized = true
                    }
                    // Offline mode also counts as initialized, but no user registrar is created
                    // and no heartbeat is scheduled here.
                    CAStatus.OFFLINE_MODE_ACTIVE -> {
                        /* In offline mode the activity observer is still registered */
                        sandModeCheck()
                        core.activityManager.registerActivityObserver(mCAActivityObserver)
                        mIsInitialized = true
                    }
                    else -> {
                        /* License check failed - the activity observer is not registered */
                        Timber.e("initialize(): license error $returnCode")
                    }
                }
            } else {
                // A key rejected by getLicenseKey(true) overrides NO_DATA_PROVIDED.
                returnCode = CAStatus.LICENSE_SYNTAX_ERROR
                mLicenseKey = null
            }
        } else {
            Timber.e("initialize(): missing system statistics upload url")
        }
    }

    Timber.d("initialize(): status[%s]", returnCode)
    // For any other license status, this returns that status unchanged while the manager stays
    // uninitialized.
    return returnCode
}
