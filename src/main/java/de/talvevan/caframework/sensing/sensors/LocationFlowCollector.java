/*
 * Receives each Location that a Kotlin flow emits, logs it at verbose level, and passes only
 * non-null values to the owning sensor's onLocationReceived. Null emissions are logged and then
 * dropped. Returning Unit completes each emission without suspending.
 */
package de.talvevan.caframework.sensing.sensors;

import android.location.Location;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

import timber.log.Timber;

final class LocationFlowCollector implements FlowCollector {
    final CALocationSensor locationSensor;

    @Override
    public final Object emit(Object value, Continuation continuation) {
        Location location = (Location) value;
        Timber.v("Location received: " + location);
        if (location != null) {
            this.locationSensor.onLocationReceived(location);
        }

        return Unit.INSTANCE;
    }

    LocationFlowCollector(CALocationSensor sensor) {
        this.locationSensor = sensor;
    }
}
