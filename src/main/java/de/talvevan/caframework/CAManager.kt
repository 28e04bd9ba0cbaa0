package de.talvevan.caframework

import android.content.Context
import de.talvevan.caframework.administrativemanager.CAAdministrativeData
import de.talvevan.caframework.administrativemanager.CAAdministrativeDataType
import de.talvevan.caframework.camanager.CAManagerImpl
import de.talvevan.caframework.gpl.authenticationmanager.CAAuthenticationManager
import de.talvevan.caframework.gpl.connectionmanager.CAConnectionManager
import de.talvevan.caframework.gpl.sensormanager.ClassificationRegistry
import de.talvevan.caframework.sensing.CASensorManager
import de.talvevan.caframework.service.CAServicePreferences
import de.talvevan.caframework.service.ServiceInitializer
import de.talvevan.caframework.settings.CAManagerSettings
import de.talvevan.caframework.settings.SettingsHelper
import de.talvevan.caframework.userInput.CAUserInputWrapper
import de.talvevan.caframework.utils.Utils
import de.talvevan.caframework.wakelockmanager.CAWakeLockManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import timber.log.Timber
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * This is the main entry point of the ContextAware framework. All initialisation is done
 * here. The [CAManagerInterface] can be requested by the [instance] property.
 */
object CAManager {
    /*
     ******************** Singleton *********************
     */

    private var mInitializationLock: Any? = null
    private var mInitializationListeners: MutableList<OnInitializationDoneListener>? = ArrayList()

    /**
     * property to get access to the instance of the [CAManagerInterface]
     */
    @JvmStatic
    var instance: CAManagerInterface? = null
        internal set

    private var mInitializationInProgress = false

    val caManagerScope = CoroutineScope(Dispatchers.Main)

    private fun getInitializationLock(): Any? {
        if (mInitializationLock == null) {
            mInitializationLock = Any()
        }
        return mInitializationLock
    }

    /*
     ******************** Initialization *********************
     */

    /**
     * [ServiceInitializer] that notifies the registered listeners about the result of the
     * initialization.
     */
    var initializer: ServiceInitializer? = null

    @JvmStatic
    internal var userIdRotationPeriod: Long? = null
    @JvmStatic
    var registrationKey: String? = null

    /*
     ******************** suspending Initialization *********************
     */

    /**
     * Call that has to be executed in order to initialize the ContextAware framework. The call
     * suspends until the initialization is done and returns its [CAStatus]. Before using
     * any method of the framework, caManager has to be initialized successfully. You should use
     * the [CAManagerSettings] to configure the framework on initialization.
     *
     * Returns [CAStatus.MISSING_LICENSE_KEY] if no license key is available and
     * [CAStatus.MISSING_INITIAL_FILE] if no initial content can be loaded.
     *
     * @param appContext [Context] for initialization - [Context.getApplicationContext] is used
     * @param settings [CAManagerSettings] to configure the framework.
     */
    suspend fun initialize(
        appContext: Context,
        settings: CAManagerSettings? = null
    ) : CAStatus {
        // Suspends until the registered listener resumes with the initialization result; the
        // missing license key and missing initial content cases resume right away with their own
        // status.
        return suspendCoroutine { continuation ->
            if (settings !== null) {
                // Settings are persisted before the preferences are read, so a license key or file
                // path given here is what the lookup below finds. SharedPreferences.apply()
                // updates the in-memory values at once.
                handleSettings(appContext, settings)
            }
            val applicationContext = appContext.applicationContext
            // A new preferences object is created on each call, so a cached license key lives only
            // as long as this initialization.
            val caServicePreferences = getCAServicePrefs(applicationContext)
            if (caServicePreferences.getLicenseKey() != null) {
                // Each getInitialContent() call reads the file or asset again, so the content is
                // loaded once for this check and once more for the config.
                if (caServicePreferences.getInitialContent() != null) {
                    val connectionConfig = CAServerConnectionConfig.Builder()
                        .apply {
                            timeouts(
                                caServicePreferences.getConnectionTimeout(),
                                caServicePreferences.getConnectionReadTimeout()
                            )
                        }
                        .build()
                    val config = CAManagerConfig(
                        caServicePreferences.getInitialContent(),
                        caServicePreferences.getLicenseKey(),
                        connectionConfig
                    )
                    // The instance is published before its own initialization runs, so
                    // isInitialized() reports NOT_INITIALIZED until instance.isInitialized becomes
                    // true.
                    instance = CAManagerImpl.initialize(appContext.applicationContext)

                    // The listener is registered with the initializer before instance.initialize()
                    // starts, so it is already in place when a result is delivered.
                    val resumeWithResultInitializationListener =  CoreRegistrationResumeListener(continuation)
                    initializer = ServiceInitializer(appContext.applicationContext).also {
                        it.registerCAFrameworkInitializationListener(
                            resumeWithResultInitializationListener
                        )
                    }
                    registerAddedListeners()

                    instance?.initialize(config, InitializationSubscriberNotifier.INSTANCE)
                } else {
                    Timber.e("Could not proceed with initialisation. Missing initial content file.")
                    continuation.resume(CAStatus.MISSING_INITIAL_FILE)
                }
            } else {
                Timber.e("Could not proceed with initialisation. Missing license key.")
                continuation.resume(CAStatus.MISSING_LICENSE_KEY)
            }
        }
    }

    /*
     ******************** Callback Initialization *********************
     */

    /**
     * Call that has to be executed in order to initialize the ContextAware framework. Before using
     * any method of the framework, caManager has to be initialized successfully.
     *
     * This is an asynchronous call. The given listener is called with the [CAStatus] of the
     * initialization, also when the license key or the initial content file is missing.
     *
     * @param appContext [Context] to get resources - [Context.getApplicationContext] is used
     * @param onInitializationDoneListener [OnInitializationDoneListener] to listen to the end
     * of initialization.
     */
    @JvmStatic
    fun initialize(
        appContext: Context,
        onInitializationDoneListener: OnInitializationDoneListener
    ) {
        // All work, including file and asset reads, runs on a new thread. The listener is
        // therefore called on this worker thread, also for the missing-key and missing-file
        // results.
        val initializationThread = Thread {
            val caServicePreferences = getCAServicePrefs(appContext.applicationContext)
            if (caServicePreferences.getLicenseKey() != null) {
                if (caServicePreferences.getInitialContent() != null) {
                    val connectionConfig = CAServerConnectionConfig.Builder()
                        .apply {
                            timeouts(
                                caServicePreferences.getConnectionTimeout(),
                                caServicePreferences.getConnectionReadTimeout()
                            )
                        }
                        .build()
                    val config = CAManagerConfig(
                        caServicePreferences.getInitialContent(),
                        caServicePreferences.getLicenseKey(),
                        connectionConfig
                    )
                    instance = CAManagerImpl.initialize(appContext.applicationContext)

                    initializer = ServiceInitializer(appContext.applicationContext).also {
                        it.registerCAFrameworkInitializationListener(
                            onInitializationDoneListener
                        )
                    }
                    registerAddedListeners()

                    instance?.initialize(
                        config
                    ) { initializationStatus ->
                        Timber.d("onInitializationDone(): initializationStatus[%s]",
                            initializationStatus
                        )
                        // The initializer is read when the result arrives, so after
                        // clearInitializer() the result is not forwarded to any listener.
                        initializer?.updateInitializationSubscribers(initializationStatus)
                    }
                } else {
                    Timber.e("Could not proceed with initialisation. Missing initial content file.")

                    onInitializationDoneListener.onInitializationDone(CAStatus.MISSING_INITIAL_FILE)
                }
            } else {
                Timber.e("Could not proceed with initialisation. Missing license key.")
                onInitializationDoneListener.onInitializationDone(CAStatus.MISSING_LICENSE_KEY)
            }
        }
        initializationThread.start()
    }

    fun initialize(
        appContext: Context,
        settings: CAManagerSettings,
        onInitializationDoneListener: OnInitializationDoneListener) {
        // Settings are persisted on the caller's thread before the initialization thread starts,
        // so that thread reads the updated values.
        handleSettings(appContext,
            settings
        )
        initialize(
            appContext,
            onInitializationDoneListener
        )
    }

    /**
     * Add an initialization listener to be called when initialization is done. If initialization
     * is done at the time of this method call, the listener is called right away with
     * [CAStatus.OK].
     *
     * @param initializationDoneListener [OnInitializationDoneListener] that acts as the
     * callback when the framework is initialized
     */
    @JvmStatic
    fun addInitializationDoneListener(initializationDoneListener: OnInitializationDoneListener?) {
        if (initializationDoneListener != null) {
            // The lock object is created on first use and shared with isInitialized() and
            // releaseAll().
            synchronized(getInitializationLock()!!) {
                if (instance != null) {
                    if (instance!!.isInitialized) {
                        // The listener is called synchronously on the caller's thread while the
                        // lock is held.
                        initializationDoneListener.onInitializationDone(CAStatus.OK)
                    } else {
                        // The initializer of the running initialization tells the listener its
                        // result; until it exists, the listener waits in the list.
                        initializer?.registerCAFrameworkInitializationListener(initializationDoneListener)
                            ?: mInitializationListeners!!.add(initializationDoneListener)
                    }
                } else {
                    mInitializationListeners!!.add(initializationDoneListener)
                }
            }
        }
    }

    /** Hands the listeners added before the new [initializer] existed over to it. */
    private fun registerAddedListeners() = synchronized(getInitializationLock()!!) {
        mInitializationListeners!!.forEach { initializer?.registerCAFrameworkInitializationListener(it) }
        mInitializationListeners!!.clear()
    }

    @JvmStatic
    fun clearInitializer() {
        initializer?.removeAllInitialisationListeners()
        // Dropping the initializer stops initialization results from reaching any listener
        // registered earlier.
        initializer = null
    }

    /**
     * clears all configuration properties, which can be set by [CAManager].
     */
    private fun clearSharedPreferences(context: Context) {
        val customConfigEditor =
            context.applicationContext.getSharedPreferences(CA_CUSTOM_CONFIGURATION_PREF, Context.MODE_PRIVATE).edit()
        // With both keys removed, the next initialization falls back on the license key from
        // resources and the initial file from assets.
        customConfigEditor.remove(CA_LICENSE_KEY_PREF).apply()
        customConfigEditor.remove(CA_INITIAL_FILE_PATH_PREF).apply()
    }

    /*
    ******************** Getters *********************
     */

    @JvmStatic
    val authenticationManager: CAAuthenticationManager?
        get() = instance?.authenticationManager

    fun isInitialized(): CAStatus {
        synchronized(getInitializationLock()!!) {
            return when {
                // The in-progress check comes before the instance checks, so it wins even when an
                // instance exists.
                mInitializationInProgress -> {
                    CAStatus.INITIALIZATION_IN_PROGRESS
                }
                instance == null -> {
                    CAStatus.NOT_INITIALIZED
                }

                else -> {
                    if (instance!!.isInitialized) {
                        CAStatus.OK
                    } else {
                        CAStatus.NOT_INITIALIZED
                    }
                }
            }
        }
    }

    // Releases the framework instance if it is initialized, guarded by the initialization lock.

    fun releaseAll(): CAStatus? {
        synchronized(getInitializationLock()!!) {
            if (mInitializationInProgress) {
                return CAStatus.INITIALIZATION_IN_PROGRESS
            } else {
                return if (instance?.isInitialized == true) {
                    // Release happens only for an initialized instance. Clearing the instance
                    // afterwards makes every getter below return null.
                    val statusCode = CAManagerImpl.release()
                    instance = null
                    statusCode
                } else {
                    CAStatus.NOT_INITIALIZED
                }
            }
        }
    }

    /**
     * Requests a server user data wipe and suspends until the framework reports the resulting
     * [CAStatus].
     */
    suspend fun requestServerUserDataWipe():CAStatus = suspendCoroutine {
        // The StatusCallback resumes the coroutine with the status reported by the framework;
        // without an instance GENERAL_ERROR is returned.
        instance?.wipeUserData(
            StatusCallback(it)
        ) ?: it.resume(CAStatus.GENERAL_ERROR)
    }

    /**
     * Persists the default language code for CAManager.
     */
    fun setDefaultLanguageCode(appContext: Context?, languageCode: String?) {
        // Both arguments are required; a null value throws here.
        SettingsHelper.persistDefaultLanguageCode(appContext!!, languageCode!!)
    }

    /**
     * changes the file name for the initial json file. This has to be called before
     * [CAManager.initialize] in order to have any effect. File should be set to internal filesDir.
     *
     * @param appContext [Context]
     * @param filePath path to the json file. Needs to be in the internal files dir.
     */
    fun setInitialJsonFileName(appContext: Context, filePath: String?) {
        appContext
            .getSharedPreferences(CA_CUSTOM_CONFIGURATION_PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(CA_INITIAL_FILE_PATH_PREF, filePath)
            .apply()
    }

    /**
     * changes the license key that is used by CAManager. This method should be called before
     * [CAManager.initialize] is called. If no key is set, the license key is read from the
     * app's resources.
     *
     * @param applicationContext [Context]
     * @param licenseKey new licence key.
     */
    @JvmStatic
    fun setLicenseKey(applicationContext: Context, licenseKey: String?) {
        applicationContext
            .getSharedPreferences(CA_CUSTOM_CONFIGURATION_PREF, Context.MODE_PRIVATE)
            .edit()
            .putString(CA_LICENSE_KEY_PREF, licenseKey)
            .apply()
    }

    /*
     ******************** To CAManager getter access *********************
     */

    @JvmStatic
    val connectionManager: CAConnectionManager?
        get() = instance?.connectionManager

    @JvmStatic
    val activityManager: CAActivityManager?
        get() = instance?.activityManager

    @JvmStatic
    val sensorManager: CASensorManager?
        get() = instance?.sensorManager

    @JvmStatic
    val transportClassifierRegistry: ClassificationRegistry?
        get() = instance?.classificationRegistry

    @JvmStatic
    val administrativeData: CAAdministrativeData?
        get() = instance?.administrativeData

    val administrativeDataType: CAAdministrativeDataType?
        get() = instance?.administrativeDataType

    val wakeLockManager: CAWakeLockManager?
        get() = instance?.wakeLockManager

    val userInputWrapper: CAUserInputWrapper?
        get() = instance?.userInputWrapper

    /*
     ******************** Private methods *********************
     */

    private fun getCAServicePrefs(context: Context): CAServicePreferences = object : CAServicePreferences(context) {
        // The key is cached only when one is found. A null result leaves the lookup to run again
        // on the next call.
        private var mLicenceKey: String? = null

        override fun getInitialContent(): String? {
            var content: String?
            context.applicationContext.getSharedPreferences(CA_CUSTOM_CONFIGURATION_PREF, Context.MODE_PRIVATE).also {
                // A custom path set through setInitialJsonFileName() or the settings takes
                // precedence over the resource-configured asset.
                val pathToJson = it.getString(CA_INITIAL_FILE_PATH_PREF, null)
                if (pathToJson != null) {
                    Timber.d("Loading custom set initial json file: $pathToJson")
                    content = loadCustomSetInitialJsonFile(pathToJson)
                } else {
                    Timber.d("Loading initial json file from assets directory.")
                    // getIdentifier() returns 0 when the app defines no such string resource.
                    val id = context.resources.getIdentifier(
                        "sis_initial_content_location",
                        TYPE_STRING,
                        context.packageName
                    )
                    val file: String? = if (id != 0) {
                        context.resources.getString(id)
                    } else {
                        null
                    }
                    content = loadInitialJsonFileFromAssets(file)
                }
            }
            return content
        }

        private fun loadCustomSetInitialJsonFile(initialFilename: String): String? {
            Timber.d("Loading custom set initial json file.")
            try {
                // The path is resolved against the app's internal files directory.
                val file = File(context.filesDir, initialFilename)
                val fis = FileInputStream(file)
                val streamReader =
                    InputStreamReader(fis, StandardCharsets.UTF_8)
                val data = StringBuilder()
                try {
                    // readLine() strips line terminators, so lines are joined without newlines.
                    // For example, "{\n\"a\":1\n}" becomes "{\"a\":1}", which is still equivalent
                    // JSON. An empty file yields "" rather than null, so initialization continues.
                    BufferedReader(streamReader).use { reader ->
                        var line = reader.readLine()
                        while (line != null) {
                            data.append(line)
                            line = reader.readLine()
                        }
                    }
                } catch (e: IOException) {
                    // read errors are ignored, the content read so far is returned
                }
                return data.toString()
            } catch (fe: FileNotFoundException) {
                fe.printStackTrace()
                // A missing file yields null, which initialize() reports as MISSING_INITIAL_FILE.
                return null
            }
        }

        private fun loadInitialJsonFileFromAssets(filename: String?): String? {
            Timber.d("Loading initial json file from app's assets.")
            // A missing or empty resource value falls back on the default asset path.
            val file = if (filename.isNullOrEmpty()) "sis_init/sis_initial_file.json" else filename
            return assetToString(file)
        }

        private fun assetToString(fileName: String): String? {
            val assetManager = context.assets
            return try {
                val istream = assetManager.open(fileName)
                Utils.streamToString(
                    istream
                )
            } catch (e: IOException) {
                Timber.d(e)
                // A missing asset yields null, which initialize() reports as MISSING_INITIAL_FILE.
                null
            }

        }

        override fun getLicenseKey(): String? {
            if (mLicenceKey == null) {
                // check if there are shared preferences with custom set license key stored.
                // If not fall back on the value got from resources.
                context.applicationContext.getSharedPreferences(CA_CUSTOM_CONFIGURATION_PREF, Context.MODE_PRIVATE).also {
                    // A key stored in preferences takes precedence over the "sis_license_key"
                    // string resource.
                    var storedLicenseKey = it.getString(CA_LICENSE_KEY_PREF, null)
                    if (storedLicenseKey != null) {
                        Timber.d("Loading custom set license key.")
                    }
                    else {
                        Timber.d("Loading license key from app's resources.")
                        val id =
                            context.resources.getIdentifier("sis_license_key", TYPE_STRING, context.packageName)
                        storedLicenseKey = if (id != 0) context.resources.getString(id) else null
                    }
                    mLicenceKey = storedLicenseKey
                }
            }
            return mLicenceKey
        }

        private val TYPE_STRING = "string"
    }

    private fun handleSettings(appContext: Context, settings: CAManagerSettings) {
        // Only non-null settings overwrite the stored license key, file path and language. A null
        // setting keeps the earlier persisted value.
        settings.licenseKey?.let { setLicenseKey(appContext, it) }
        settings.initialJsonFile?.let { setInitialJsonFileName(appContext, it) }
        settings.defaultLanguage?.let { setDefaultLanguageCode(appContext, it) }
        // These two are always assigned, so a null in the settings clears a value set by an
        // earlier call.
        registrationKey = settings.registrationKey
        userIdRotationPeriod = settings.userIdRotationPeriod
    }

    /**
     * The preference file and keys are internal so that other framework code can read the same
     * custom configuration.
     */
    internal const val CA_CUSTOM_CONFIGURATION_PREF = "sis_custom_configuration"
    internal const val CA_LICENSE_KEY_PREF = "sis_license_key"
    internal const val CA_INITIAL_FILE_PATH_PREF = "sis_initial_file_path"

    fun attachSFL(libraryInterface: LibraryInterface): CAStatus {
        // GENERAL_ERROR is returned when there is no instance.
        return instance?.attachSFL(libraryInterface) ?: CAStatus.GENERAL_ERROR
    }

    suspend fun wipeLocalUserData(): CAStatus {
        // Without an instance, both the authentication manager and setLocalTag are unavailable, so
        // nothing is cleared and GENERAL_ERROR is returned.
        val localTag = instance?.localTAG
            ?: "defaultTAG"

        // User IDs for the tag are cleared before the local tag is set again.
        authenticationManager?.userRegistrar?.clearUserIdsByLocalTag(localTag)
        return instance?.setLocalTag(localTag) ?: CAStatus.GENERAL_ERROR
    }

    suspend fun wipeLocalUserDataByLocalTag(localTag: String): CAStatus {
        authenticationManager?.userRegistrar?.clearUserIdsByLocalTag(localTag)
        return instance?.setLocalTag(localTag) ?: CAStatus.GENERAL_ERROR
    }

    suspend fun clearAllData(): CAStatus {
        // User IDs, connection databases and authentication preferences are cleared before the
        // local tag is reset to "defaultTAG"; each step is skipped when its manager is
        // unavailable.
        authenticationManager?.userRegistrar?.clearUserIds()
        instance?.connectionManager?.clearDatabases()
        authenticationManager?.clearSharedPreferences()

        return instance?.setLocalTag(
            "defaultTAG"
        ) ?: CAStatus.GENERAL_ERROR
    }

    /**
     * GENERAL_ERROR is returned when there is no instance.
     */
    fun detachSFL(libraryInterface: LibraryInterface) =
        instance?.detachSFL(libraryInterface) ?: CAStatus.GENERAL_ERROR
}
