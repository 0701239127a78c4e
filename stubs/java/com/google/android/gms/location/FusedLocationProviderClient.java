// Stands in for Google Play services location (com.google.android.gms.location.FusedLocationProviderClient).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.CancellationSignal;
import android.os.Looper;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

/**
 * The fused provider over Android's LocationManager. Fused means every source: it listens to the
 * passive provider, which sees the fixes of all providers (GPS, network, ...). The priority is
 * accepted but picks no provider.
 */
public class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationListener, android.location.LocationListener> updates = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * A recent fix, or the next one; null when none comes in time or location is off. Cancelling
     * the token cancels the task.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        if (!locationManager.isLocationEnabled()) return Tasks.forResult(null);
        TaskCompletionSource<Location> source =
                token == null ? new TaskCompletionSource<>() : new TaskCompletionSource<>(token);
        CancellationSignal signal = new CancellationSignal();
        if (token != null) token.onCanceledRequested(signal::cancel);
        locationManager.getCurrentLocation(LocationManager.PASSIVE_PROVIDER, signal, Runnable::run, source::trySetResult);
        return source.getTask();
    }

    /** Each fix, at most one per interval, goes to the listener on the looper. */
    public Task<Void> requestLocationUpdates(LocationRequest request, LocationListener listener, Looper looper) {
        android.location.LocationListener platform = listener::onLocationChanged;
        synchronized (updates) {
            android.location.LocationListener previous = updates.put(listener, platform);
            if (previous != null) locationManager.removeUpdates(previous);
        }
        locationManager.requestLocationUpdates(
                LocationManager.PASSIVE_PROVIDER, request.getIntervalMillis(), 0f, platform, looper);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationListener listener) {
        android.location.LocationListener platform;
        synchronized (updates) {
            platform = updates.remove(listener);
        }
        if (platform != null) locationManager.removeUpdates(platform);
        return Tasks.forResult(null);
    }
}
