// Stands in for Google Play services location (com.google.android.gms.location.LocationServices):
// the real client only talks to the Google Play services app, which these machines do not have.
package com.google.android.gms.location;

import android.content.Context;

/** Entry point for the fused location and geofencing clients, backed by Android's LocationManager. */
public final class LocationServices {
    private LocationServices() {}

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
