package de.talvevan.caframework

import de.talvevan.caframework.administrativemanager.CAAdministrativeData
import de.talvevan.caframework.administrativemanager.CAAdministrativeDataType
import de.talvevan.caframework.foregroundService.ForegroundServiceManager
import de.talvevan.caframework.gpl.authenticationmanager.CAAuthenticationManager
import de.talvevan.caframework.gpl.authenticationmanager.userRegistrar.CAUserRegistrar
import de.talvevan.caframework.gpl.connectionmanager.CAConnectionManager
import de.talvevan.caframework.gpl.sensormanager.ClassificationRegistry
import de.talvevan.caframework.motionClassifierController.CAMotionClassificationController
import de.talvevan.caframework.sensing.CASensorManager
import de.talvevan.caframework.sensing.LocationSensingState
import de.talvevan.caframework.storage.CAStorageManager
import de.talvevan.caframework.storage.user.CAUserStatistics
import de.talvevan.caframework.userInput.CAUserInputWrapper
import de.talvevan.caframework.wakelockmanager.CAWakeLockManager

/**
 * This is the main interface of the CAManager.
 * It is used to initialise the CAFramework and to control the CAFramework.
 */
interface CAManagerInterface {

    /**
     * Returns whether the CAManager is initialized.
     */
    val isInitialized: Boolean

    /**
     * Returns the instance of the activity manager.
     */
    val activityManager: CAActivityManager

    /**
     * Returns the instance of the authentication manager, which holds the user registrar.
     */
    val authenticationManager: CAAuthenticationManager

    /**
     * Returns the instance of the motion classification controller.
     */
    val motionClassificationController: CAMotionClassificationController

    /**
     * These accessors carry no documented contract beyond returning the respective subsystem
     * instance.
     */
    val sensorManager: CASensorManager
    val storageManager: CAStorageManager
    val administrativeData: CAAdministrativeData?
    val administrativeDataType: CAAdministrativeDataType
    val wakeLockManager: CAWakeLockManager
    val userInputWrapper: CAUserInputWrapper
    val connectionManager: CAConnectionManager

    /**
     * Returns the instance of the classification registry.
     */
    val classificationRegistry: ClassificationRegistry

    /**
     * Returns the current location sensing state for the given module.
     *
     * @param module The library module
     * @return The current location sensing state
     */
    fun getSensingStateForModule(module: LibraryInterface): LocationSensingState

    /**
     * Returns the statistics of the current user.
     */
    suspend fun getUserStatistics(): CAUserStatistics?

    /**
     * Initializes the [CAManager].
     *
     * @param config The configuration for the initialization.
     * @param initializationListener The listener to be notified about the result of the initialization.
     */
    fun initialize(
        config: CAManagerConfig,
        initializationListener: OnInitializationDoneListener
    )

    /**
     * Release the CAManager.
     *
     * @return A [CAStatus] representing the status of the release.
     */
    fun release(): CAStatus

    /**
     * Resets the CAManager.
     *
     * @return A [CAStatus] representing the status of the reset.
     */
    fun reset(): CAStatus

    /**
     * Sets the content of the messaging service notification.
     *
     * @param content The content to be shown in the notification.
     * @param bigStyle True if the content should be shown in a big style notification.
     */
    fun setMessagingServiceNotificationContent(content: String, bigStyle: Boolean)

    /**
     * Sets the icon resource of the messaging service notification.
     *
     * @param iconResource The resource id of the icon to be shown in the notification.
     */
    fun setMessagingServiceNotificationIconResource(iconResource: Int)

    /**
     * Sets the title of the messaging service notification.
     *
     * @param title The title to be shown in the notification.
     */
    fun setMessagingServiceNotificationTitle(title: String)

    /**
     * Wipes all user data.
     *
     * @param callback The callback to be notified about the result of the user data wiping.
     */
    fun wipeUserData(callback: (CAStatus) -> Unit)

    /**
     * Sets the local tag of the framework.
     *
     * @param newTAG The new local tag.
     * @return The status of the operation.
     */
    suspend fun setLocalTag(newTAG: String): CAStatus

    /**
     * The default language.
     */
    fun getDefaultLanguage(): String
    fun setDefaultLanguage(value: String?)

    /**
     * The rotation period of the locally stored user identifiers.
     * Falls back to the default rotation period if there is no user registrar.
     */
    fun getUserIdRotationPeriod(): Long =
        authenticationManager.userRegistrar?.getRotationPeriod()
            ?: CAUserRegistrar.defaultRotationPeriod
    fun setUserIdRotationPeriod(value: Long) {
            // The safe call makes the setter do nothing when there is no user registrar. The
            // getter then keeps returning the default rotation period, whatever value was
            // assigned.
            with(authenticationManager.userRegistrar) {
                this?.setRotationPeriod(value)
            }
        }

    /**
     * The manager of the foreground service.
     */
    var foregroundServiceManager: ForegroundServiceManager

    /**
     * Attaches an SFL-Lib to the [CAManager].
     *
     * @param sflLibrary The SFL-Lib instance.
     * @return The status of the attach operation.
     */
    fun attachSFL(sflLibrary: LibraryInterface): CAStatus

    /**
     * This is used to remove an already attached SFL-Lib of the [CAManager].
     *
     * @param sflLibrary The SFL-Lib instance.
     * @return The status of the detach operation.
     */
    fun detachSFL(sflLibrary: LibraryInterface): CAStatus

    /**
     * Gets the local TAG.
     */
    val localTAG: String

    /**
     * These are kept as no-ops so that existing callers still compile. Their arguments are
     * ignored, so setting a license key or initial JSON path has no effect.
     */
    companion object {

        /**
         * Has no effect.
         *
         * @param licenseKey The license key.
         */
        fun setLicenseKey(licenseKey: String) {}

        /**
         * Has no effect.
         */
        fun setInitialJsonFilePath(path: String) {}

    }

    /**
     * Restores the default language as the current language.
     */
    fun restoreDefaultLanguage()

}
