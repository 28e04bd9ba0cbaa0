// Stand-in for Play services' FusedLocationProviderClient (play-services-location needs the Play services program on the
// device, which the Android host here lacks). It hands on to android.location.LocationManager: a fused fix is a fix of
// any of the device's providers but the passive one (which repeats the others). Task and CancellationToken are the real
// classes of play-services-tasks.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>(locationManager.getAllProviders());
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    /** The newest fix the providers know, or null. */
    public Task<Location> getLastLocation() {
        Location newest = null;
        for (String provider : providers()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return Tasks.forResult(newest);
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = location -> callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
        listeners.put(callback, listener);
        for (String provider : providers()) {
            locationManager.requestLocationUpdates(provider, request.intervalMillis, request.minUpdateDistanceMeters, listener, looper);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) {
        Location last = getLastLocation().getResult();
        if (last != null && System.currentTimeMillis() - last.getTime() <= request.maxUpdateAgeMillis) {
            return Tasks.forResult(last);
        }
        return new CurrentLocation(request, token).source.getTask();
    }

    /** One pending current-location request: the first fix, null when the duration runs out, nothing once cancelled. */
    private final class CurrentLocation implements LocationListener, Runnable, OnTokenCanceledListener {

        final TaskCompletionSource<Location> source;
        private final Handler handler = new Handler(Looper.getMainLooper());

        CurrentLocation(CurrentLocationRequest request, CancellationToken token) {
            source = token == null ? new TaskCompletionSource<>() : new TaskCompletionSource<>(token);
            for (String provider : providers()) {
                locationManager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper());
            }
            if (request.durationMillis != Long.MAX_VALUE) {
                handler.postDelayed(this, request.durationMillis);
            }
            if (token != null) {
                token.onCanceledRequested(this);
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            finish(location);
        }

        @Override
        public void run() {
            finish(null);
        }

        @Override
        public void onCanceled() {
            finish(null);
        }

        private void finish(Location location) {
            locationManager.removeUpdates(this);
            handler.removeCallbacks(this);
            source.trySetResult(location);
        }
    }
}
