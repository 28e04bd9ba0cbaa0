package de.talvevan.caframework.geofence

/**
 * Factory to create instances of CAGeofenceTransitionHandler in the
 * form of a function.
 */
internal class TransitionHandlerFactory(private val geofenceManager: CAGeofenceManager): () -> Any {
    /**
     * Each call builds a new handler bound to the manager's context.
     */
    override fun invoke(): Any {
        return CAGeofenceTransitionHandler(geofenceManager.mContext, geofenceManager)
    }
}
