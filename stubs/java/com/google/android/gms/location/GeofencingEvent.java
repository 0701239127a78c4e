// Stands in for Google Play services location (com.google.android.gms.location.GeofencingEvent).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Reads a geofence transition, or an error, out of the intent GeofencingClient delivered. */
public final class GeofencingEvent {
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_ERROR_CODE = "gms_error_code";
    /** GeofenceStatusCodes.GEOFENCE_NOT_AVAILABLE: location was turned off. */
    static final int GEOFENCE_NOT_AVAILABLE = 1000;

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggeringGeofences;

    private GeofencingEvent(int errorCode, int transition, List<Geofence> triggeringGeofences) {
        this.errorCode = errorCode;
        this.transition = transition;
        this.triggeringGeofences = triggeringGeofences;
    }

    /** Null when the intent carries no geofencing event. */
    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null) return null;
        if (intent.hasExtra(EXTRA_ERROR_CODE)) {
            return new GeofencingEvent(intent.getIntExtra(EXTRA_ERROR_CODE, -1), -1, null);
        }
        if (!intent.hasExtra(EXTRA_TRANSITION)) return null;
        List<Geofence> geofences = new ArrayList<>();
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
        if (ids != null) {
            // Each geofence built here holds only its request id, with its circle and other fields
            // at zero, while Play services delivers the full geofences it read from the list
            // extra.
            for (String id : ids) geofences.add(new Geofence(id, 0, 0, 0f, 0, 0, 0));
        }
        return new GeofencingEvent(-1, intent.getIntExtra(EXTRA_TRANSITION, -1), geofences);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggeringGeofences;
    }
}
