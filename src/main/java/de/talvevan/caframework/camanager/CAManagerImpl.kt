/*
 * Serves as the central manager for the framework. Its single instance is created by the
 * companion's initialize, and its constructor builds the connection, authentication, storage,
 * sensing, geofence and other managers at once. Startup finishes asynchronously: initialize starts
 * the sensor manager, and on success or a Google Play services error it runs
 * InitializationCoroutine on the IO dispatcher. Libraries join through attachSFL, which checks
 * them with the authentication manager first. The default language comes from shared preferences,
 * then administrative data, then "en", and is cached. reset releases the libraries and managers,
 * and the companion's release also drops the instance.
 */
package de.talvevan.caframework.camanager

import android.content.Context
import de.talvevan.caframework.CAManager
import de.talvevan.caframework.CAManagerConfig
import de.talvevan.caframework.CAManagerInterface
import de.talvevan.caframework.CAStatus
import de.talvevan.caframework.LibraryInterface
import de.talvevan.caframework.OnInitializationDoneListener
import de.talvevan.caframework.administrativemanager.CAAdministrativeData
import de.talvevan.caframework.administrativemanager.CAAdministrativeDataType
import de.talvevan.caframework.foregroundService.CAForegroundServiceManagerImpl
import de.talvevan.caframework.foregroundService.ForegroundServiceManager
import de.talvevan.caframework.geofence.CAGeofenceManager
import de.talvevan.caframework.gpl.authenticationmanager.CAAuthenticationManager
import de.talvevan.caframework.gpl.authenticationmanager.CAAuthenticationManagerImpl
import de.talvevan.caframework.gpl.connectionmanager.CAConnectionManager
import de.talvevan.caframework.gpl.connectionmanager.CAConnectionManagerImpl
import de.talvevan.caframework.gpl.sensormanager.ClassificationRegistry
import de.talvevan.caframework.internal.activitymanager.CAActivityManagerImpl
import de.talvevan.caframework.motionClassifierController.CAMotionClassificationController
import de.talvevan.caframework.sensing.CASensorManager
import de.talvevan.caframework.sensing.CASensorManagerImpl
import de.talvevan.caframework.sensing.LocationSensingState
import de.talvevan.caframework.settings.SettingsHelper
import de.talvevan.caframework.storage.CAStorageManager
import de.talvevan.caframework.storage.CAStorageManagerImpl
import de.talvevan.caframework.storage.user.CAUserStatistics
import de.talvevan.caframework.userInput.CAUserInputWrapperImpl
import de.talvevan.caframework.wakelockmanager.CAWakeLockManager
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * The constructor is private, so instances come only from the companion's initialize; ioDispatcher
 * defaults to Dispatchers.IO and only runs the finishing coroutine.
 */
internal class CAManagerImpl private constructor(
    application: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
        ) :
    CAManagerInterface {
    /**
     * Libraries accepted by attachSFL; attachSFL checks contains first, so the list holds no
     * duplicates.
     */
    private val attachedSFLs = ArrayList<LibraryInterface>()
    /**
     * Starts as "defaultTAG" and is replaced only by setLocalTag after a successful user id
     * rotation; getUserStatistics uses it as the storage key.
     */
    private var _localTAG: String
    override var connectionManager: CAConnectionManager

    // handles authentication during serverCommunication
    override var authenticationManager: CAAuthenticationManager

    override lateinit var sensorManager: CASensorManager

    override var storageManager: CAStorageManager

    override var foregroundServiceManager: ForegroundServiceManager

    @JvmField
    internal val mAppContext: Context

    // handles options and administrative data types
    override val administrativeDataType: CAAdministrativeDataType
    override val userInputWrapper: CAUserInputWrapperImpl
    override val activityManager: CAActivityManagerImpl
    override val wakeLockManager: CAWakeLockManager
    private val geofenceManager: CAGeofenceManager
    override val motionClassificationController: CAMotionClassificationController
    override val classificationRegistry: ClassificationRegistry
    /**
     * Cached result of getDefaultLanguage; null means it is resolved again on the next read.
     */
    private var mDefaultLanguage: String? = null

    /**
     * Only ever set to false in this class (here and in reset); isInitialized reads it.
     */
    @JvmField
    internal var mIsInitialized: Boolean = false

    init {
        // Connection manager comes first because the authentication manager on the next line takes
        // it as a constructor argument.
        connectionManager = CAConnectionManagerImpl(application,this)
        authenticationManager = CAAuthenticationManagerImpl(application, this, connectionManager)
        storageManager = CAStorageManagerImpl(application)
        foregroundServiceManager = CAForegroundServiceManagerImpl()

        Timber.v("CAManagerImp()")
        mAppContext = application
        administrativeDataType = CAAdministrativeDataType()
        userInputWrapper = CAUserInputWrapperImpl.shared
        activityManager = CAActivityManagerImpl(application)
        sensorManager = CASensorManagerImpl(application, this)
        wakeLockManager = CAWakeLockManager(application)
        geofenceManager = CAGeofenceManager(application.applicationContext)
        classificationRegistry = ClassificationRegistry(5)

        motionClassificationController = CAMotionClassificationController()

        mIsInitialized = false
        _localTAG = "defaultTAG"
    }

    /**
     * Finishes the initialization on the IO dispatcher.
     */
    @Synchronized
    private fun finishInitialization(
        config: CAManagerConfig,
        initializationListener: OnInitializationDoneListener) {
        // Each call launches on a fresh scope that the manager does not keep, so nothing here
        // cancels the coroutine and this method returns before initialization ends.
        CoroutineScope(ioDispatcher).launch {
            InitializationCoroutine(this@CAManagerImpl, config, initializationListener).run()
        }
    }

    override fun attachSFL(sflLibrary: LibraryInterface): CAStatus {
        // Attaching an already attached library reports OK again without a new support check.
        if (attachedSFLs.contains(sflLibrary)) return CAStatus.OK
        val status =
            if (sflLibrary.name == "PROXIMITY") {
                CAStatus.OK
            } else {
                // A null answer from the authentication manager counts as NOT_SUPPORTED.
                authenticationManager.isLibrarySupported(sflLibrary)
                    ?: CAStatus.NOT_SUPPORTED
            }
        when (status) {
            // An unsupported library is not added; instead the user input wrapper is asked for
            // input about it, with the library's name passed along.
            CAStatus.NOT_SUPPORTED -> userInputWrapper
                .requestUserInput(
                    mAppContext,
                    1,
                    sflLibrary.name,
                    null)
            // Only an OK status adds the library, so other statuses leave the list unchanged.
            CAStatus.OK -> attachedSFLs.add(sflLibrary)
            else -> {
                // do nothing
            }
        }
        Timber.i("attachSFL: '" + sflLibrary.name + "' " + status)
        return status
    }

    override fun detachSFL(sflLibrary: LibraryInterface): CAStatus {
        // Returns OK even when the library was never attached.
        attachedSFLs.remove(sflLibrary)
        val status = CAStatus.OK
        Timber.i("detachSFL: '" + sflLibrary.name + "' " + status)
        return status
    }

    /**
     * Every read calls connectionManager.getData again, so each access in the language methods
     * repeats that lookup.
     */
    override val administrativeData: CAAdministrativeData?
        get() = CAAdministrativeDataType.getCAAdministrativeData(connectionManager.getData(administrativeDataType))

    /**
     * Hands out the backing ArrayList typed as List, so callers see later attach and detach
     * changes.
     */
    fun getAttachedSFLs(): List<LibraryInterface> = attachedSFLs

    /**
     * Example: if the modified flag is true and "de" is stored, the result is "de". If the flag is
     * false and the administrative languages are ["fr", "en"], the result is "fr". If neither
     * applies, the result is "en". Once cached, preferences are not read again.
     */
    override fun getDefaultLanguage(): String {
        if (mDefaultLanguage == null) {
            val mSP = mAppContext.getSharedPreferences(
                CA_DEFAULT_LANG_PREF,
                Context.MODE_PRIVATE
            )
            // When the flag is true but no language string is stored, administrative data is not
            // consulted, and the result falls back to "en".
            if (mSP.getBoolean(CA_DEFAULT_LANG_MODIFIED, false)) {
                val lang = mSP.getString(CA_DEFAULT_LANG, null)
                if (lang != null) {
                    mDefaultLanguage = lang
                }
            } else if (administrativeData != null) {
                val langs: List<String>? = administrativeData?.languages
                if (langs != null && langs.size > 0) {
                    mDefaultLanguage = langs[0]
                }
            }
        }

        if (mDefaultLanguage == null) {
            mDefaultLanguage = "en"
        }
        return mDefaultLanguage!!
    }

    override val localTAG: String
        get() = _localTAG

    override fun getSensingStateForModule(module: LibraryInterface): LocationSensingState {
        return sensorManager.getSensingStateForModule(module)
    }

    override suspend fun getUserStatistics(): CAUserStatistics? {
        val statsList = storageManager.getUserStatsByLocalTAG(localTAG)
        val iterator = statsList.iterator()

        // Only the first two stored entries are merged, into the first object itself; a third or
        // later entry is ignored. Example: entries with 3 and 4 classification events give 7.
        if (iterator.hasNext()) {
            val stats = iterator.next()
            if (iterator.hasNext()) {
                val stats2 = iterator.next()
                stats.classificationEventsSentOut += stats2.classificationEventsSentOut
                stats.crowdLocationFixesSentOut += stats2.crowdLocationFixesSentOut
                stats.serverContainsUserData =
                    stats.serverContainsUserData || stats2.serverContainsUserData
            }
            return stats
        }
        return null
    }

    @Synchronized
    override fun initialize(
        config: CAManagerConfig,
        initializationListener: OnInitializationDoneListener
    ) {
        Timber.v("initialize()..")
        // An already initialized manager reports OK at once without touching the sensor manager.
        if (!isInitialized) {
            sensorManager.initialize { status: CAStatus ->
                when (status) {
                    // A Google Play services error is logged but initialization still continues as
                    // for OK.
                    CAStatus.GOOGLE_PLAY_SERVICES_ERROR -> {
                        Timber.e("initialize(): Failed to initialize sensor manager: [Google Play Services Error]")
                        finishInitialization(config, initializationListener)
                    }
                    CAStatus.OK -> finishInitialization(config, initializationListener)
                    else -> {
                        Timber.e("initialize(): Failed to initialize sensor manager [%s]", status)
                        initializationListener.onInitializationDone(status)
                    }
                }
            }

        } else {
            initializationListener.onInitializationDone(CAStatus.OK)
        }
    }

    override val isInitialized: Boolean
        get() = mIsInitialized

    @Synchronized
    override fun release(): CAStatus {
        return reset()
    }

    override fun reset(): CAStatus {
        // A manager that is not initialized releases nothing and reports NOT_INITIALIZED.
        var status = CAStatus.NOT_INITIALIZED
        if (isInitialized) {
            // The loop ends only if each library's release removes it from attachedSFLs, for
            // example through detachSFL.
            while (attachedSFLs.size > 0) {
                attachedSFLs[0].release()
            }
            activityManager.release()
            sensorManager.release()
            connectionManager.release()
            authenticationManager.release()
            mIsInitialized = false
            // Also clears CAManager's initializer, after the flag is reset and before OK is
            // returned.
            CAManager.clearInitializer()
            status = CAStatus.OK
        }
        return status
    }

    /**
     * Clear user's default language preference
     */
    override fun restoreDefaultLanguage() {
        // Clear user's default language preference
        val mEditor = mAppContext.getSharedPreferences(
            CA_DEFAULT_LANG_PREF, Context.MODE_PRIVATE).edit()
        mEditor.putBoolean(CA_DEFAULT_LANG_MODIFIED, false)
        mEditor.remove(CA_DEFAULT_LANG)
        mEditor.apply()

        // If no administrative languages are known, the cached language is dropped, so
        // getDefaultLanguage falls back to "en".
        mDefaultLanguage = null
        // The first administrative language becomes the cached value right away; otherwise the
        // cache stays null.
        if (administrativeData != null && administrativeData?.languages != null && administrativeData?.languages!!.
                size > 0) {
            mDefaultLanguage = (administrativeData?.languages!!)[0]
        }
    }

    override fun setDefaultLanguage(value: String?) {
        // Only the length is checked, so any two characters pass and "eng" is rejected.
        if (value == null || value.length != 2) {
            Timber.e("Could not set default language. Language code must be in ISO 639-1 format like: en, de, ru..")
            return
        }
        when {
            // With no administrative data or language list, the comparison is null == false, which
            // is false, so the value is accepted. Example: with languages ["de", "en"], "fr" is
            // rejected; with no data, "fr" is stored.
            administrativeData?.languages?.contains(value) == false ->
                Timber.e("Selected language missing from supported language list. Current list: " +
                    ((administrativeData?.languages)?.joinToString(", ")))
            else -> {
                mDefaultLanguage = value
                // Unlike restoreDefaultLanguage, this writes through SettingsHelper rather than
                // editing the preference keys directly.
                SettingsHelper.persistDefaultLanguageCode(mAppContext, value)
            }
        }
    }

    /**
     * Only delegates to the interface's default implementation.
     */
    override fun getUserIdRotationPeriod(): Long {
        return super.getUserIdRotationPeriod()
    }

    override fun setUserIdRotationPeriod(inputTimeHours: Long) {
        super.setUserIdRotationPeriod(inputTimeHours)
    }

    /**
     * Rotates the user id and, on success, sets [newTAG] as the local TAG.
     */
    override suspend fun setLocalTag(newTAG: String): CAStatus {
        // A missing userRegistrar makes the comparison fail, so the result is GENERAL_ERROR and
        // the tag stays unchanged.
        return if (authenticationManager.userRegistrar?.forceUserIdRotation() == CAStatus.OK) {
            _localTAG = newTAG
            CAStatus.OK
        } else {
            CAStatus.GENERAL_ERROR
        }
    }

    override fun wipeUserData(callback: (CAStatus) -> Unit) {
        connectionManager.wipeUserData(callback)
    }

    override fun setMessagingServiceNotificationContent(content: String, bigStyle : Boolean) {
        // Content and the big-style flag are written in two separate edits, each applied
        // asynchronously to the same notification preferences file.
        val sharedPreferences = mAppContext.getSharedPreferences(
            "de.bellevia.talvevan.caframework.NOTIFICATION_SHARED_PREFS_NAME", Context.MODE_PRIVATE)
        sharedPreferences.edit()
            .putString("de.bellevia.talvevan.caframework.MESSAGING_SERVICE_NOTIFICATION_CONTENT",
                content)
            .apply()

        sharedPreferences.edit()
            .putBoolean("de.bellevia.talvevan.caframework.MESSAGING_NOTIFICATION_BIG_STYLE",
                bigStyle)
            .apply()
    }

    /**
     * Uses the same preferences file as the content and icon setters, under its own key.
     */
    override fun setMessagingServiceNotificationTitle(title: String) {
        mAppContext.getSharedPreferences(
            "de.bellevia.talvevan.caframework.NOTIFICATION_SHARED_PREFS_NAME", Context.MODE_PRIVATE).edit()
            .putString("de.bellevia.talvevan.caframework.MESSAGING_SERVICE_NOTIFICATION_TITLE",
                title)
            .apply()
    }

    override fun setMessagingServiceNotificationIconResource(iconResource: Int) {
        mAppContext.getSharedPreferences(
            "de.bellevia.talvevan.caframework.NOTIFICATION_SHARED_PREFS_NAME", Context.MODE_PRIVATE).edit()
            .putInt("de.bellevia.talvevan.caframework.MESSAGING_SERVICE_NOTIFICATION_ICON_RESOURCE",
                iconResource)
            .apply()
    }

    companion object {
        /**
         * Names the preferences file and keys for the default language; the modified flag marks a
         * language the user chose over the administrative one.
         */
        internal const val CA_DEFAULT_LANG_PREF = "SIS_DEFAULT_LANG_PREF"
        internal const val CA_DEFAULT_LANG = "SIS_DEFAULT_LANG"
        internal const val CA_DEFAULT_LANG_MODIFIED = "SIS_DEFAULT_LANG_MODIFIED"

        /**
         * Written by initialize and release, and read through the synchronized instance getter.
         */
        @Volatile
        private var mInstance: CAManagerImpl? = null

        val instance: CAManagerImpl?
            @Synchronized get() = mInstance

        /**
         * Each call builds a new manager and replaces the previous one without releasing it.
         */
        fun initialize(application: Context): CAManagerImpl {
            mInstance = CAManagerImpl(application)
            return mInstance!!
        }

        /**
         * Works through CAManager.instance, not mInstance. If that instance is missing or not
         * initialized, the reset does not return OK, so mInstance is kept and GENERAL_ERROR is
         * returned.
         */
        fun release(): CAStatus {
            // teardown active Connection
            CAManager.instance?.connectionManager?.release()

            // reset releases the connection manager again when the manager was initialized.
            val released = CAManager.instance?.reset() == CAStatus.OK
            return if (released) {
                mInstance = null
                CAStatus.OK
            } else {
                CAStatus.GENERAL_ERROR
            }
        }
    }
}
