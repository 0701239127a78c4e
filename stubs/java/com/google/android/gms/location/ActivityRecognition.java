// Stands in for Google Play services location (com.google.android.gms.location.ActivityRecognition).
package com.google.android.gms.location;

import android.content.Context;

/** Entry point for the activity-recognition client. */
public final class ActivityRecognition {
    private ActivityRecognition() {}

    public static ActivityRecognitionClient getClient(Context context) {
        return new ActivityRecognitionClient(context);
    }

    /**
     * Not in Play services: the stand-in's sensor input. Hands in a detected transition (a
     * DetectedActivity type and ActivityTransition.ACTIVITY_TRANSITION_ENTER or _EXIT), stamped
     * now, which goes to every PendingIntent whose request asked for it; returns how many got it.
     */
    public static int reportTransition(Context context, int activityType, int transitionType) {
        return ActivityRecognitionClient.deliver(context, activityType, transitionType);
    }
}
