/*
 * Receives each Boolean that a Kotlin flow of location availability emits and passes it to the
 * owning sensor's onLocationAvailabilityChanged. It returns Unit, so each emission completes
 * without suspending.
 */
package de.talvevan.caframework.sensing.sensors;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kotlinx.coroutines.flow.FlowCollector;

final class LocationAvailabilityCollector implements FlowCollector {
    final CALocationSensor locationSensor;

    @Override
    public final Object emit(Object value, Continuation continuation) {
        boolean isLocationAvailable = ((Boolean) value).booleanValue();
        this.locationSensor.onLocationAvailabilityChanged(isLocationAvailable);
        return Unit.INSTANCE;
    }

    LocationAvailabilityCollector(CALocationSensor sensor) {
        this.locationSensor = sensor;
    }
}
