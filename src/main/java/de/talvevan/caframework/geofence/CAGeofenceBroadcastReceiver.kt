/*
 * Receives geofencing broadcasts and logs either the error or each triggering geofence, then hands
 * the raw intent to the transition handler reachable through CAManager. If CAManager is not
 * initialized, it is initialized first, and the event is forwarded only when that reports OK.
 */
package de.talvevan.caframework.geofence

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.google.android.gms.location.GeofencingEvent

import de.talvevan.caframework.CAManager
import de.talvevan.caframework.CAStatus

import timber.log.Timber

class CAGeofenceBroadcastReceiver : BroadcastReceiver() {
  override fun onReceive(context : Context, intent : Intent) {
    val geofencingEvent : GeofencingEvent? = GeofencingEvent.fromIntent(intent)
    // Comparing with true covers a null event, which logs nothing.
    if (geofencingEvent?.hasError() == true) {
      val errorMessage : String = GeofenceErrorMessages.getErrorString(context, geofencingEvent.errorCode)
      Timber.e(errorMessage)
    } else geofencingEvent?.triggeringGeofences?.forEach {
      Timber.d("geofence: ${it.requestId}, event: ${geofencingEvent.geofenceTransition}")
    }
    // Runs even after an error, so the handler still receives the intent.
    handleGeofenceEvent(context, intent)
  }

  fun handleGeofenceEvent(context : Context, intent : Intent) {
    if (CAManager.isInitialized() != CAStatus.OK)
      // Any status other than OK drops the event.
      CAManager.initialize(context.applicationContext as Application) { status ->
        if (status == CAStatus.OK) {
          Timber.d("Starting SFL init: $status")
          passGeofenceEvent(context, intent)
        }
      }
    else passGeofenceEvent(context, intent)
  }

  fun passGeofenceEvent(context : Context, intent : Intent) {
    // Does nothing if any link in this chain is null.
    CAManager.sensorManager?.geofenceManager?.geofenceTransitionHandler?.handleGeofenceEvent(intent)
  }
}
