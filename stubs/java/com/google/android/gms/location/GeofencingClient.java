// Stands in for Google Play services location (com.google.android.gms.location.GeofencingClient).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Geofences computed from location updates: every fix the passive provider sees (all providers'
 * fixes) is measured against the registered circles. ENTER and EXIT are sent when the inside/outside
 * state changes, DWELL once the device has stayed inside for the fence's loitering delay; the first
 * fix after adding gives the initial state, for which only the request's initial triggers are sent.
 * Each transition goes to the fence's PendingIntent with the extras GeofencingEvent.fromIntent reads.
 * When location is turned off every fence is dropped and GEOFENCE_NOT_AVAILABLE is sent, as Play
 * services does. Fences live as long as the process (Play services drops them on reboot too).
 */
public class GeofencingClient {
    private final Monitor monitor;

    GeofencingClient(Context context) {
        monitor = Monitor.of(context);
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        monitor.add(request, pendingIntent);
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(PendingIntent pendingIntent) {
        monitor.remove(pendingIntent);
        return Tasks.forResult(null);
    }

    private static final class Fence {
        final Geofence geofence;
        final PendingIntent target;
        final int initialTrigger;
        final long expiresAtElapsed;
        Boolean inside; // null until the first fix after the fence was added
        long enteredAtElapsed;
        boolean dwellSent;

        Fence(Geofence geofence, PendingIntent target, int initialTrigger) {
            this.geofence = geofence;
            this.target = target;
            this.initialTrigger = initialTrigger;
            this.expiresAtElapsed = geofence.expirationDurationMs < 0
                    ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + geofence.expirationDurationMs;
        }
    }

    /** The fences of one application, and the passive listener that feeds them while any exist. */
    private static final class Monitor extends BroadcastReceiver implements android.location.LocationListener {
        private static Monitor current;

        private final Context app;
        private final LocationManager locationManager;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final Map<String, Fence> fences = new LinkedHashMap<>();
        private boolean listening;

        private Monitor(Context app) {
            this.app = app;
            this.locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        }

        static synchronized Monitor of(Context context) {
            Context app = context.getApplicationContext();
            // One application per process: a new one (a new test) starts with no fences.
            if (current == null || current.app != app) current = new Monitor(app);
            return current;
        }

        synchronized void add(GeofencingRequest request, PendingIntent target) {
            // A fence added again under the same request id replaces the old one.
            for (Geofence geofence : request.geofences) {
                fences.put(geofence.requestId, new Fence(geofence, target, request.initialTrigger));
            }
            if (!listening) {
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, this, Looper.getMainLooper());
                app.registerReceiver(this, new IntentFilter(LocationManager.MODE_CHANGED_ACTION), Context.RECEIVER_NOT_EXPORTED);
                listening = true;
            }
        }

        synchronized void remove(PendingIntent target) {
            fences.values().removeIf(fence -> fence.target.equals(target));
            stopIfEmpty();
        }

        private void stopIfEmpty() {
            if (fences.isEmpty() && listening) {
                locationManager.removeUpdates(this);
                app.unregisterReceiver(this);
                listening = false;
            }
        }

        @Override
        public void onLocationChanged(Location fix) {
            evaluate(fix);
        }

        /** Location mode changed: when it is off, the fences go and their targets get the error. */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (locationManager.isLocationEnabled()) return;
            List<PendingIntent> targets = new ArrayList<>();
            synchronized (this) {
                for (Fence fence : fences.values()) {
                    if (!targets.contains(fence.target)) targets.add(fence.target);
                }
                fences.clear();
                stopIfEmpty();
            }
            for (PendingIntent target : targets) {
                send(target, new Intent().putExtra(GeofencingEvent.EXTRA_ERROR_CODE, GeofencingEvent.GEOFENCE_NOT_AVAILABLE));
            }
        }

        /** Measures [fix] (null: only the clock moved) against every fence and sends what changed. */
        private void evaluate(Location fix) {
            long now = SystemClock.elapsedRealtime();
            // Per target and transition, the ids that made it, so one intent names them all.
            Map<PendingIntent, Map<Integer, ArrayList<String>>> out = new LinkedHashMap<>();
            long nextDwellCheck = Long.MAX_VALUE;
            synchronized (this) {
                Iterator<Fence> it = fences.values().iterator();
                while (it.hasNext()) {
                    Fence fence = it.next();
                    if (now >= fence.expiresAtElapsed) {
                        it.remove();
                        continue;
                    }
                    if (fix != null) {
                        float[] distance = new float[1];
                        Location.distanceBetween(fix.getLatitude(), fix.getLongitude(),
                                fence.geofence.latitude, fence.geofence.longitude, distance);
                        boolean inside = distance[0] <= fence.geofence.radius;
                        if (fence.inside == null) {
                            // The state when the fence was added: only the initial triggers are sent.
                            int initial = fence.initialTrigger;
                            if (inside && (initial & Geofence.GEOFENCE_TRANSITION_ENTER) != 0) {
                                collect(out, fence, Geofence.GEOFENCE_TRANSITION_ENTER);
                            }
                            if (!inside && (initial & Geofence.GEOFENCE_TRANSITION_EXIT) != 0) {
                                collect(out, fence, Geofence.GEOFENCE_TRANSITION_EXIT);
                            }
                            fence.dwellSent = (initial & Geofence.GEOFENCE_TRANSITION_DWELL) == 0;
                            fence.enteredAtElapsed = now;
                        } else if (inside && !fence.inside) {
                            collect(out, fence, Geofence.GEOFENCE_TRANSITION_ENTER);
                            fence.dwellSent = false;
                            fence.enteredAtElapsed = now;
                        } else if (!inside && fence.inside) {
                            collect(out, fence, Geofence.GEOFENCE_TRANSITION_EXIT);
                        }
                        fence.inside = inside;
                    }
                    if (Boolean.TRUE.equals(fence.inside) && !fence.dwellSent) {
                        long dwellAt = fence.enteredAtElapsed + fence.geofence.loiteringDelayMs;
                        if (now >= dwellAt) {
                            collect(out, fence, Geofence.GEOFENCE_TRANSITION_DWELL);
                            fence.dwellSent = true;
                        } else {
                            nextDwellCheck = Math.min(nextDwellCheck, dwellAt);
                        }
                    }
                }
                stopIfEmpty();
            }
            if (nextDwellCheck != Long.MAX_VALUE) {
                // DWELL comes after the loitering delay even when no further fix arrives.
                handler.removeCallbacksAndMessages(this);
                handler.postAtTime(() -> evaluate(null), this, SystemClock.uptimeMillis() + (nextDwellCheck - now));
            }
            for (Map.Entry<PendingIntent, Map<Integer, ArrayList<String>>> target : out.entrySet()) {
                for (Map.Entry<Integer, ArrayList<String>> transition : target.getValue().entrySet()) {
                    send(target.getKey(), new Intent()
                            .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition.getKey().intValue())
                            .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, transition.getValue()));
                }
            }
        }

        private static void collect(Map<PendingIntent, Map<Integer, ArrayList<String>>> out, Fence fence, int transition) {
            if ((fence.geofence.transitionTypes & transition) == 0) return;
            out.computeIfAbsent(fence.target, k -> new LinkedHashMap<>())
                    .computeIfAbsent(transition, k -> new ArrayList<>())
                    .add(fence.geofence.requestId);
        }

        private void send(PendingIntent target, Intent extras) {
            try {
                target.send(app, 0, extras);
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent can take no more events: its fences go, as in Play services.
                remove(target);
            }
        }
    }
}
