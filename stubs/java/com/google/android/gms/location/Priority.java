// Stands in for Google Play services location (com.google.android.gms.location.Priority).
package com.google.android.gms.location;

/** Location request priorities, with the values Play services uses. */
public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private Priority() {}
}
