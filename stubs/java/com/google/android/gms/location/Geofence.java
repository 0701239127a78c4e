// Stands in for Google Play services location (com.google.android.gms.location.Geofence).
package com.google.android.gms.location;

/** A circle to watch, named by its request id. */
public final class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    final String requestId;
    final double latitude;
    final double longitude;
    final float radius;
    final long expirationDurationMs;
    final int transitionTypes;
    final int loiteringDelayMs;

    Geofence(String requestId, double latitude, double longitude, float radius, long expirationDurationMs,
             int transitionTypes, int loiteringDelayMs) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.expirationDurationMs = expirationDurationMs;
        this.transitionTypes = transitionTypes;
        this.loiteringDelayMs = loiteringDelayMs;
    }

    public String getRequestId() {
        return requestId;
    }

    public static final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius = -1f;
        /**
         * This defaults to 0, and build() never checks it, while the Play services builder throws
         * "Expiration not set." when no duration was given. With 0 here, a fence's expiry time is
         * the moment it is added, so GeofencingClient drops it on its first evaluation.
         */
        private long expirationDurationMs;
        private int transitionTypes;
        private int loiteringDelayMs;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        /** Milliseconds until the fence is dropped; NEVER_EXPIRE keeps it. */
        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDurationMs = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /** How long the device must stay inside before DWELL is sent. */
        public Builder setLoiteringDelay(int loiteringDelayMs) {
            this.loiteringDelayMs = loiteringDelayMs;
            return this;
        }

        /** A latency hint only: transitions here are computed as each fix arrives. */
        public Builder setNotificationResponsiveness(int notificationResponsivenessMs) {
            return this;
        }

        public Geofence build() {
            if (requestId == null) throw new IllegalArgumentException("Request ID not set.");
            if (transitionTypes == 0) throw new IllegalArgumentException("Transitions types not set.");
            if (radius <= 0f) throw new IllegalArgumentException("Geofence region not set.");
            return new Geofence(requestId, latitude, longitude, radius, expirationDurationMs,
                    transitionTypes, loiteringDelayMs);
        }
    }
}
