package de.talvevan.caframework.internal.activitymanager

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import de.talvevan.caframework.CAActivityManager
import de.talvevan.caframework.CAActivityObserver

import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

import timber.log.Timber

/**
 * Reports app foreground and background changes, taken from ProcessLifecycleOwner, to weakly held
 * observers after a one-second settle delay.
 */
class CAActivityManagerImpl(appContext: Context) : CAActivityManager {

    companion object {
        private const val TAG = "CAActivityManagerImpl"
        private const val CHECK_DELAY = 1000L
    }

    private val mApplication: Context = appContext

    // Some values to detect transition between foreground and background
    private var mLastCheckedCounter = Int.MAX_VALUE
    /**
     * Guards both mActivityCounter and mLastCheckedCounter. The last-checked value starts at
     * Int.MAX_VALUE, which the counter (always 0 or 1) never equals, so the first timer run always
     * counts as a change and reports the current state.
     */
    private val mCounterLock = Any()
    private var mActivityCounter = 0

    // Latest timer
    private var mCheckTimer: Timer? = null

    // Observers
    private val mObserversLock = Any()
    /**
     * Weak references keep registration from holding observers alive. Cleared entries are pruned
     * on register and on each notification pass.
     */
    private val mActivityObservers = ArrayList<WeakReference<CAActivityObserver>>()

    // ProcessLifecycleOwner lifecycle observer
    private var lifecycleObserver : LifecycleObserver? = null

    init {
        Timber.d("CAActivityManagerImpl()")
        configureCallbacks()
    }

    // Checks if application is in background
    private fun checkState() {
        // Cancel latest timer
        this.mCheckTimer?.cancel()

        // Prepare new timer
        this.mCheckTimer = Timer()
        // Each call cancels the pending timer and starts a new one, so only the state CHECK_DELAY
        // (1000 ms) after the last transition is judged. For example, stop then start within 1 s
        // leaves the counter at 1 against a last check of 1, so no one is notified.
        this.mCheckTimer?.schedule(object : TimerTask() {
            // Runs on the Timer's own thread, so observers are called off the main thread.
            override fun run() {

                // Synchronize access to mActivityCounter
                var lastChecked: Int
                var newChecked: Int
                // Snapshot and update under the lock, then compare outside it so notifying never
                // holds mCounterLock.
                synchronized(mCounterLock) {
                    newChecked = mActivityCounter
                    lastChecked = mLastCheckedCounter
                    mLastCheckedCounter = mActivityCounter
                }
                Timber.d("checkState(): runnable [last:%d / new:%d]", lastChecked, newChecked)

                // Check for state change
                if (newChecked != lastChecked) {
                    // The counter is capped to 0..1, so these two values cover every change.
                    if (newChecked == 0) {
                        // Just went to background...
                        notifyActivityObserversWithBackground()
                    } else if (newChecked == 1) {
                        // Just has been restored...
                        notifyActivityObserversWithForeground()
                    }
                }
            }
        }, CHECK_DELAY)
    }

    // Configures required callbacks
    private fun configureCallbacks() {
        this.lifecycleObserver = object : LifecycleObserver  {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            fun onStart() {
                Timber.d(TAG, "LifecycleObserver: onResumed() -> foreground")
                increaseActivityCounter()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            fun onStop() {
                Timber.d(TAG, "LifecycleObserver: onStop() -> background")
                decreaseActivityCounter()
            }
        }

        // Lifecycle observers must be added on the main thread. Until this runs the counter stays
        // 0. On adding, the registry replays ON_START if the process is already started.
        Handler(Looper.getMainLooper()).post {
            ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver as LifecycleObserver)
            Timber.d("configureCallbacks(): lifecycle observer supported")
        }
    }

    // Decreases the application's activity counter
    private fun decreaseActivityCounter() {
        // Safely decrease activity counter
        synchronized(mCounterLock) {
            // Never goes below 0, so repeated stops keep the counter at 0.
            if (mActivityCounter > 0) {
                mActivityCounter -= 1
                Timber.d("decreaseActivityCounter(): ActivityCnt[%d]", mActivityCounter)
            }
        }
        checkState()
    }

    // Increases the application's activity counter
    private fun increaseActivityCounter() {
        // Safely increase activity counter
        synchronized(mCounterLock) {
            // Increments only from 0, so the counter never exceeds 1 however many starts arrive.
            if (mActivityCounter <= 0) {
                mActivityCounter += 1
                Timber.d("increaseActivityCounter(): ActivityCnt[%d]", mActivityCounter)
            }
        }
        checkState()
    }

    // Returns true if the given CAActivityObserver is already registered to the manager
    private fun isObserverRegistered(activityObserver: CAActivityObserver?): Boolean {
        var observerRegistered = false
        synchronized(mObserversLock) {
            // Matches by identity (===), not equals. A null observer is never reported as
            // registered.
            if (activityObserver != null) {
                for (weakObserver in mActivityObservers) {
                    if (weakObserver.get() === activityObserver) {
                        observerRegistered = true
                        break
                    }
                }
            }
        }
        return observerRegistered
    }

    // Notifies registered activity observers on state change (new: BACKGROUND)
    private fun notifyActivityObserversWithBackground() {
        Timber.d("notifyActivityObserversWithBackground()")

        // Cleared references are removed in the same pass that notifies the live observers.
        synchronized(mObserversLock) {
            val iter = mActivityObservers.iterator();
            while (iter.hasNext()) {
                val observer = iter.next().get()
                if (observer != null) {
                    observer.onBackgroundMode()
                } else {
                    // Observer has been GC'ed, safe remove of element
                    iter.remove()
                }
            }
        }
    }

    // Notifies registered activity observers on state change (new: FOREGROUND)
    private fun notifyActivityObserversWithForeground() {
        Timber.d("notifyActivityObserversWithForeground()")

        synchronized(mObserversLock) {
            val iter = mActivityObservers.iterator();
            while (iter.hasNext()) {
                val observer = iter.next().get()
                if (observer != null) {
                    observer.onForegroundMode()
                } else {
                    // Observer has been GC'ed, safe remove of element
                    iter.remove()
                }
            }
        }
    }

    // Removes the currently registered observer references lost by the Java GC
    private fun removeGarbageCollectedObservers() {
        synchronized(mObserversLock) {
            val iter = mActivityObservers.iterator();
            while (iter.hasNext()) {
                if (iter.next().get() == null) {
                    iter.remove()
                }
            }
        }
    }

    // Should return true if CoreAnalytics is in background
    override fun isInBackground(): Boolean {
            // Also true before the first ON_START is delivered, since the counter starts at 0.
            return mActivityCounter == 0
        }

    // Registers an app activity observer, which will be notified on state change
    override fun registerActivityObserver(activityObserver: CAActivityObserver) {

        // Register observer if not already registered
        synchronized(mObserversLock) {
            // Java monitors are reentrant, so the nested lock in isObserverRegistered does not
            // block here. A duplicate register is ignored.
            if (!this.isObserverRegistered(activityObserver)) {
                val weakObserver = WeakReference(activityObserver)
                mActivityObservers.add(weakObserver)
            }

            // Handle GC cleanup
            removeGarbageCollectedObservers()
        }

    }

    // Should remove the given CAActivityObserver to be notified for foreground/background updates
    override fun unregisterActivityObserver(activityObserver: CAActivityObserver) {
        synchronized(mObserversLock) {
            for (weakObserver in mActivityObservers) {
                // Removes only the first identical entry. The loop breaks right after removal so
                // its iterator is not advanced over the changed list. An unknown observer is a
                // no-op.
                if (weakObserver.get() === activityObserver) {
                    mActivityObservers.remove(weakObserver)
                    break
                }
            }
        }
    }

    fun release() {
        // removeObserver must also run on the main thread, so the whole teardown is posted there.
        Handler(Looper.getMainLooper()).post {
            this.lifecycleObserver?.apply {
                ProcessLifecycleOwner.get().lifecycle.removeObserver(this)
            }
            this.lifecycleObserver = null
            this.mActivityObservers.clear()
            this.mCheckTimer = null
        }
    }
}
