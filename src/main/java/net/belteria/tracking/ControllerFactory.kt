package net.belteria.tracking

import net.belteria.common.logger.ConsoleOutputAppender
import net.belteria.common.logger.FileOutputAppender
import net.belteria.common.util.Context
import net.belteria.tracking.stopInfo.StopInfoProviderConfiguration
import net.belteria.tracking.util.initLogger

/**
 * Factory used for creating a
 * new controller and a vehicle scanner
 */
object ControllerFactory {

    private var logFile: FileOutputAppender? = null

    /**
     * create the default implementation of a [Controller]
     */
    fun create(ctx: android.content.Context, controllerListener: Controller.Listener? = null): Controller {
        val context = Context(ctx)

        // start writing to a logging file, once
        if (logFile == null) {
            logFile = initLogger(context)
        }

        // Uses the default configuration, so stop info is not loaded from a URL.
        return createInternal(context, controllerListener)
    }

    /**
     * create the default implementation of a [Controller]
     * with the possibility to inject configuration options
     */
    fun createInternal(
        context: Context,
        configuration: Configuration,
        controllerListener: Controller.Listener? = null
    ): Controller {
        val beaconInfoProvider = net.belteria.tracking.beaconInfo.Provider("STOP_AREA_Beacon.bin", context)
        // Location comes from the system provider fused with beacon info. It must exist before
        // stopInfoProvider, which takes it as input.
        val locationProvider = FusedLocationProvider(SystemLocationProvider(context), beaconInfoProvider)
        val stopInfoProvider = net.belteria.tracking.stopInfo.Provider(
            locationProvider,
            configuration.stopInfoProviderConfiguration,
            context = context
        )
        val linkInfoProvider = net.belteria.tracking.linkInfo.Provider(context = context)
        val vehicleInfoProvider = net.belteria.tracking.vehicleInfo.ivanto.Provider(context = context)

        // create a new controller instance
        val controller = ControllerImpl(
            locationProvider,
            stopInfoProvider,
            linkInfoProvider,
            vehicleInfoProvider,
            net.belteria.tracking.barometer.Provider(context),
            context,
        )

        // Registered before the controller is returned, so the listener is in place before the
        // caller can start tracking.
        if (controllerListener != null) {
            controller.addListener(controllerListener)
        }

        return controller
    }

    /**
     * create the default implementation of a [Controller]
     * using the default configuration options
     */
    fun createInternal(context: Context, controllerListener: Controller.Listener? = null): Controller {
        // The only default is loadFromUrl = false; the other options keep
        // StopInfoProviderConfiguration's own defaults.
        return createInternal(
            context, Configuration(
                stopInfoProviderConfiguration = StopInfoProviderConfiguration(
                    loadFromUrl = false
                )
            ),
            controllerListener
        )
    }

    /**
     * create the default implementation of a [VehicleScanner]
     */
    fun createVehicleScanner(ctx: android.content.Context, delegate: VehicleScanner.Delegate): VehicleScanner {
        val context = Context(ctx)

        // start writing to a logging file, once
        if (logFile == null) {
            logFile = initLogger(context)
        }

        // The scanner gets its own vehicle provider, built with an empty list and 3, and shares
        // nothing with any controller.
        val provider = net.belteria.tracking.vehicleInfo.ivanto.Provider(emptyList(), context, 3)

        return VehicleScanner(provider, delegate)
    }

    /**
     * return the path to the current active
     * logging file or null
     */
    fun logFilePath(): String? {
        return logFile?.path()
    }

    fun setConsoleLoggingEnabled(value: Boolean) {
        // The appender is added to the global logger configuration, so this switches console
        // output for every controller and scanner.
        if (value) {
            net.belteria.common.logger.Configuration.addAppender(ConsoleOutputAppender)
        } else {
            net.belteria.common.logger.Configuration.removeAppender(ConsoleOutputAppender)
        }
    }
}
