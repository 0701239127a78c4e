// Stands in for Google Play services location (com.google.android.gms.location.ActivityTransitionResult).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** The transitions ActivityRecognitionClient delivered in an intent, and their parser. */
public final class ActivityTransitionResult {
    /**
     * The stub stores a result as three parallel arrays under these keys, not as the single result
     * extra Play services writes, so it reads back only intents made by toExtras.
     */
    private static final String EXTRA_TYPES = "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT.types";
    private static final String EXTRA_TRANSITIONS = "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT.transitions";
    private static final String EXTRA_NANOS = "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT.nanos";

    private final List<ActivityTransitionEvent> transitionEvents;

    ActivityTransitionResult(List<ActivityTransitionEvent> transitionEvents) {
        this.transitionEvents = transitionEvents;
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return transitionEvents;
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_TYPES);
    }

    /** Null when the intent carries no result. */
    public static ActivityTransitionResult extractResult(Intent intent) {
        if (!hasResult(intent)) return null;
        int[] types = intent.getIntArrayExtra(EXTRA_TYPES);
        int[] transitions = intent.getIntArrayExtra(EXTRA_TRANSITIONS);
        long[] nanos = intent.getLongArrayExtra(EXTRA_NANOS);
        List<ActivityTransitionEvent> events = new ArrayList<>();
        for (int i = 0; i < types.length; i++) {
            events.add(new ActivityTransitionEvent(types[i], transitions[i], nanos[i]));
        }
        return new ActivityTransitionResult(events);
    }

    /** The intent extras extractResult reads back. */
    Intent toExtras() {
        int n = transitionEvents.size();
        int[] types = new int[n];
        int[] transitions = new int[n];
        long[] nanos = new long[n];
        for (int i = 0; i < n; i++) {
            ActivityTransitionEvent event = transitionEvents.get(i);
            types[i] = event.getActivityType();
            transitions[i] = event.getTransitionType();
            nanos[i] = event.getElapsedRealTimeNanos();
        }
        return new Intent().putExtra(EXTRA_TYPES, types).putExtra(EXTRA_TRANSITIONS, transitions).putExtra(EXTRA_NANOS, nanos);
    }
}
