/*
 * Holds the app context and a helper that collects initialization listeners, and passes a CAStatus
 * on to them through updateInitializationSubscribers. Removing all listeners also discards the
 * helper, so status updates are ignored until a new registration recreates an empty helper.
 */
package de.talvevan.caframework.service;

import android.content.Context;

import de.talvevan.caframework.CAStatus;
import de.talvevan.caframework.OnInitializationDoneListener;
import de.talvevan.caframework.utils.CAInitializationListenersHelper;

import timber.log.Timber;

public class ServiceInitializer {

    private final Context appContext;
    private CAInitializationListenersHelper mCAInitializationListenersHelper;

    public ServiceInitializer(Context context) {
        appContext = context;
        mCAInitializationListenersHelper = new CAInitializationListenersHelper();
    }


    public Context getAppContext() {
        return appContext;
    }


    public void registerCAFrameworkInitializationListener(OnInitializationDoneListener initializationListener) {
        Timber.d("registerCAFrameworkInitializationListener(): initializationListener[%s]", initializationListener);
        // The helper is null after removeAllInitialisationListeners, so registration has to
        // rebuild it before it can add the listener.
        if (mCAInitializationListenersHelper == null) {
            mCAInitializationListenersHelper = new CAInitializationListenersHelper();
        }
        mCAInitializationListenersHelper.registerInitializationListener(initializationListener);
    }


    public void removeAllInitialisationListeners() {
        if (mCAInitializationListenersHelper != null) {
            mCAInitializationListenersHelper.removeAllListeners();
        }
        mCAInitializationListenersHelper = null;
    }

    public void updateInitializationSubscribers(CAStatus status) {
        // Without a helper the status is dropped rather than kept, so a helper created by a later
        // registration never receives it from this class.
        if (mCAInitializationListenersHelper != null) {
            mCAInitializationListenersHelper.setInitializationStatus(status);
        }
    }
}
