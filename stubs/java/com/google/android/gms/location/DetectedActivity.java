// Stands in for Google Play services location (com.google.android.gms.location.DetectedActivity).
package com.google.android.gms.location;

/** Activity types, with the values Play services uses. */
public final class DetectedActivity {
    public static final int IN_VEHICLE = 0;
    public static final int ON_BICYCLE = 1;
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;

    private DetectedActivity() {}
}
