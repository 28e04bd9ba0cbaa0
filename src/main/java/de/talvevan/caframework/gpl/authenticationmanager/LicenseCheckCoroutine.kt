package de.talvevan.caframework.gpl.authenticationmanager

import timber.log.Timber

/**
 * Performs the license validity check and logs its result
 */

internal suspend fun CAAuthenticationManagerImpl.licenseCheckCoroutine() {
    // The result is only logged; the caller receives nothing.
    val licenseCheckResult = performLicenseValidityCheck()
    Timber.d("License validity check result: $licenseCheckResult")
}
