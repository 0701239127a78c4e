// Stands in for Google Play services location (com.google.android.gms.location.ActivityTransitionRequest).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

/** The transitions a PendingIntent wants. */
public final class ActivityTransitionRequest {
    final List<ActivityTransition> transitions;

    /**
     * This stub copies the list unchecked, while Play services rejects an empty list.
     */
    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        this.transitions = new ArrayList<>(transitions);
    }

    boolean wants(int activityType, int transitionType) {
        for (ActivityTransition t : transitions) {
            if (t.activityType == activityType && t.transitionType == transitionType) return true;
        }
        return false;
    }
}
