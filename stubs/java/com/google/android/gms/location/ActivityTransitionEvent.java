// Stands in for Google Play services location (com.google.android.gms.location.ActivityTransitionEvent).
package com.google.android.gms.location;

/** One detected transition, stamped with SystemClock.elapsedRealtimeNanos(). */
public final class ActivityTransitionEvent {
    private final int activityType;
    private final int transitionType;
    private final long elapsedRealTimeNanos;

    /**
     * Package-private here, while the Play services class has a public constructor with these
     * arguments.
     */
    ActivityTransitionEvent(int activityType, int transitionType, long elapsedRealTimeNanos) {
        this.activityType = activityType;
        this.transitionType = transitionType;
        this.elapsedRealTimeNanos = elapsedRealTimeNanos;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getTransitionType() {
        return transitionType;
    }

    public long getElapsedRealTimeNanos() {
        return elapsedRealTimeNanos;
    }
}
