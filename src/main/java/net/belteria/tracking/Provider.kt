/*
 * Defines the provider contract and a base class that keeps listeners; subclasses call sendEvent,
 * which reaches every listener with the provider itself as sender.
 */
package net.belteria.tracking

/**
 * A source of events.
 */
interface Provider {
    fun start()
    fun stop()

    /** Restores the provider's state from earlier events. */
    fun resumeProvider(events: List<Event>)
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    interface Listener {
        fun onProviderUpdate(provider: Provider, event: Event)
    }
}

/**
 * Keeps the listeners of a provider and hands them its events.
 */
abstract class ListenerProvider(listeners: List<Provider.Listener>) : Provider {
    /**
     * Copied, so later adds and removes leave the caller's list alone.
     */
    private val listeners = listeners.toMutableList()

    override fun addListener(listener: Provider.Listener) {
        if (listener !in listeners) listeners.add(listener)
    }

    override fun removeListener(listener: Provider.Listener) {
        listeners.remove(listener)
    }

    override fun resumeProvider(events: List<Event>) {}

    protected fun sendEvent(event: Event) {
        // A copy is iterated, so listeners may unsubscribe during the callback.
        listeners.toList().forEach { it.onProviderUpdate(this, event) }
    }
}
