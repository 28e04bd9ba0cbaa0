package de.talvevan.caframework.gpl.authenticationmanager

import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.gpl.connectionmanager.requesthandler.CACustomRequestHandler

import timber.log.Timber

/**
 * Sending CALicenseValidityCheckRequest to check if the current license is still valid.
 *
 * @return CAStatus.OK if the licence is valid or no check is required
 * CAStatus.OFFLINE_MODE_ACTIVE if the check failed and offline mode is active
 * CAStatus.CONNECTION_ERROR if the check failed otherwise
 * CAStatus.GENERAL_ERROR if the server configuration is missing
*/

internal suspend fun CAAuthenticationManagerImpl.licenseValidityCheckCoroutine(): CAStatus {
    // Returned when no check is due or the license is valid.
    val returnCode: CAStatus = CAStatus.OK

    val prefs = mCAAuthenticationManagerPrefs
    // Without prefs, the last check time counts as 0.
    val lastCheck = prefs?.getLastCheckTime() ?: 0L
    val currentTime = System.currentTimeMillis()

    // Checked before the interval test, so a missing configuration gives GENERAL_ERROR even when
    // no check is due.
    val config = mCAServerConnectionConfig ?: run {
        Timber.e("Missing server configuration.")
        return CAStatus.GENERAL_ERROR
    }

    /* Check if the last check was long enough ago */
    if (isLicenseCheckRequired(lastCheck, currentTime)) {
        val licenseKey = getLicenseKey(false)
        val licenseCheckRequest = CALicenseValidityCheckRequest(
                getLicenseServerUrl(),
                licenseKey
        )

        // Only a mask is logged, never the key itself.
        Timber.d("URL: ${getLicenseServerUrl()} License Key: ${if (licenseKey?.licenseKey != null) "***" else null}")

        val response =
            CACustomRequestHandler(config, appContext).handleRequest(licenseCheckRequest)

        // A null validity flag counts as invalid.
        val licenseValid = (response as CALicenseValidityCheckResponse).isLicenseValid ?: false
        Timber.d("performLicenseValidityCheck(): licenseValid[%s]", licenseValid)

        if (licenseValid) {
            handleLicenseSuccess(currentTime)
        } else {
            // The failure is recorded before the result is chosen, so offline mode and connection
            // errors both update the failure state.
            handleLicenseFailure(currentTime)
            /* Offline mode may be used in case of failed license checks */
            return when (isOfflineMode) {
                true -> CAStatus.OFFLINE_MODE_ACTIVE
                else -> CAStatus.CONNECTION_ERROR
            }
        }
    }

    return returnCode
}
