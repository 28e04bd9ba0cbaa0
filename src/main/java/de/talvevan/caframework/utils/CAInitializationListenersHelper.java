/*
 * Keeps one initialization status and the listeners waiting for it, so a listener learns the
 * status whether it registers before or after the status is known. Listeners registered while the
 * status is null are queued; setInitializationStatus stores the status, notifies the queue and
 * discards it. Listeners registered after that are called at once and never stored, so they do not
 * hear of later status changes. Every method that touches the list is synchronized on the
 * instance, and callbacks run while that lock is held.
 */
package de.talvevan.caframework.utils;

import android.util.Log;

import de.talvevan.caframework.CAStatus;
import de.talvevan.caframework.OnInitializationDoneListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class CAInitializationListenersHelper {

    private static final String TAG = CAInitializationListenersHelper.class.getSimpleName();

    /*
    |-----------------------------------------------------------------------------------------------
    | Members
    |-----------------------------------------------------------------------------------------------
    */

    private CAStatus                              mInitializationStatus;
    /**
     * Null until the first listener is queued, and null again after a status has been delivered;
     * every access checks for null first.
     */
    private List<OnInitializationDoneListener> mInitializationListeners;

    /*
    |-----------------------------------------------------------------------------------------------
    | Auxiliary Methods
    |-----------------------------------------------------------------------------------------------
    */

    /**
     * Notify all of the registered initialization listeners, if any, and clears the list references
     */
    private synchronized void notifyInitializationFinish() {

        if (mInitializationListeners != null) {
            // Notifies with the status just stored, before the list is dropped.
            notifyListeners();
            mInitializationListeners.clear();
            // Dropping the reference means the next queued registration starts a fresh list.
            mInitializationListeners = null;
        }
    }

    /**
     * Removes null entries from the list of listeners
     */
    private synchronized void removeGarbageCollected() {

        if (mInitializationListeners != null) {

            // The explicit iterator allows entries to be removed while traversing without a
            // ConcurrentModificationException.
            for (Iterator<OnInitializationDoneListener> iterator = mInitializationListeners.iterator(); iterator.hasNext(); ) {
                OnInitializationDoneListener listener = iterator.next();

                if (listener == null) {
                    iterator.remove();
                }
            }
        }
    }

    /*
    |-----------------------------------------------------------------------------------------------
    | Getters / Setters
    |-----------------------------------------------------------------------------------------------
    */

    /**
     * Return the internal initialization status
     */
    public CAStatus getInitializationStatus() {
        return mInitializationStatus;
    }

    /*
    |-----------------------------------------------------------------------------------------------
    | Public Methods
    |-----------------------------------------------------------------------------------------------
    */

    /**
     * Notify registered listeners with current initialization status. A copy of the list is
     * iterated, so a listener may unregister itself when it is notified.
     */
    public synchronized void notifyListeners() {

        // Because this method is public, it can run before any status is set; listeners then
        // receive null and stay queued.
        if (mInitializationListeners != null) {

            Log.d(TAG, String.format("notifyListeners(): mInitializationListeners.size()[%s]", mInitializationListeners.size()));

            // Monitors are reentrant, so a listener that unregisters inside its callback on the
            // same thread changes the real list. Iterating a copy keeps this loop valid while that
            // happens.
            Iterator<OnInitializationDoneListener> listenerIter = new ArrayList<>(mInitializationListeners).iterator();

            while (listenerIter.hasNext()) {
                OnInitializationDoneListener listener = listenerIter.next();

                if (listener != null) {
                    listener.onInitializationDone(mInitializationStatus);
                }
            }
        }
    }

    /**
     * Register initialization listener
     *
     * @param listener    listener interface for updating on initialization status
     */
    public synchronized void registerInitializationListener(OnInitializationDoneListener listener) {

        Timber.i("Registering initialisation listener: %s", listener);
        Timber.d("Current initialisationStatus: %s", mInitializationStatus);

        if (listener != null) {

            if (mInitializationStatus != null) {
                // Called immediately on the registering thread with the known status; the listener
                // is not added to the list.
                listener.onInitializationDone(mInitializationStatus);

            } else {

                if (mInitializationListeners == null) {
                    mInitializationListeners = new ArrayList<>();
                }

                // Duplicates are not filtered, so a listener added twice is notified twice.
                mInitializationListeners.add(listener);
            }
        }

        // Runs on every registration, including null listeners and listeners that were notified
        // immediately.
        removeGarbageCollected();
    }

    /**
     * Unregister all previously registered initialization listeners
     */
    public synchronized void removeAllListeners() {

        // Leaves an empty, non-null list, so a later status change notifies nobody until new
        // listeners are queued.
        if (mInitializationListeners != null) {
            mInitializationListeners.clear();
        }
    }

    /**
     * Set current initialization status
     */
    public synchronized void setInitializationStatus(CAStatus initializationStatus) {

        mInitializationStatus = initializationStatus;
        // A null status also notifies the queue, with null, and discards it; because the status is
        // still null, later registrations are queued again.
        notifyInitializationFinish();
    }

    /**
     * Unregister an already registered initialization listener
     *
     * @param listener  listener interface for updating on initialization status
     */
    public synchronized void unregisterInitializationListener(OnInitializationDoneListener listener) {

        if (mInitializationListeners != null) {

            for (Iterator<OnInitializationDoneListener> iterator = mInitializationListeners.iterator(); iterator.hasNext(); ) {

                OnInitializationDoneListener registeredListener = iterator.next();

                // Matching is by identity, so every entry that is the same reference as the
                // listener is removed, along with any null entries met on the way.
                if (registeredListener == null || registeredListener == listener) {
                    iterator.remove();
                }
            }
        }
    }
}
