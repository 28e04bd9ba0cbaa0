/*
 * Builds controllers and holds the notification builder the trip service uses. Each create call
 * makes a fresh tracking controller and backend controller and registers the given delegate before
 * returning it.
 */
package net.belteria.cibo

import android.content.Context
import net.belteria.cibo.service.ServiceNotificationBuilder

object ControllerFactory {

    /** What the trip service's notifications are built with; one for the whole app. */
    internal var serviceNotificationBuilder: ServiceNotificationBuilder? = null
        /**
         * Only setServiceNotificationBuilder writes it; it stays null until that is called.
         */
        private set

    /**
     * A controller for the organization and client at the backend's url, following trips with a tracking
     * controller of its own.
     */
    fun create(organization: String, client: String, url: String, context: Context, delegate: Controller.Delegate): Controller =
        ControllerImpl(organization, client, url, context, net.belteria.tracking.ControllerFactory.create(context))
            .apply { addDelegate(delegate) }

    /**
     * Replaces any earlier builder for the whole process.
     */
    fun setServiceNotificationBuilder(builder: ServiceNotificationBuilder) {
        serviceNotificationBuilder = builder
    }
}
