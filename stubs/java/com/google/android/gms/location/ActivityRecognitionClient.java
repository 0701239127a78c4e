// Stands in for Google Play services location (com.google.android.gms.location.ActivityRecognitionClient).
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each PendingIntent's transition request. No activity sensor exists here: a detected
 * transition is handed in through ActivityRecognition.reportTransition, and goes to every
 * PendingIntent whose request asked for it.
 */
public class ActivityRecognitionClient {
    private static Context registeredApp;
    private static final Map<PendingIntent, ActivityTransitionRequest> registrations = new LinkedHashMap<>();

    private final Context app;

    ActivityRecognitionClient(Context context) {
        app = context.getApplicationContext();
    }

    public Task<Void> requestActivityTransitionUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent) {
        synchronized (registrations) {
            forApp(app).put(pendingIntent, request);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeActivityTransitionUpdates(PendingIntent pendingIntent) {
        synchronized (registrations) {
            forApp(app).remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    /** Sends the transition, stamped now, to the PendingIntents that asked for it; how many got it. */
    static int deliver(Context context, int activityType, int transitionType) {
        Context app = context.getApplicationContext();
        List<PendingIntent> targets = new ArrayList<>();
        synchronized (registrations) {
            for (Map.Entry<PendingIntent, ActivityTransitionRequest> entry : forApp(app).entrySet()) {
                if (entry.getValue().wants(activityType, transitionType)) targets.add(entry.getKey());
            }
        }
        ActivityTransitionResult result = new ActivityTransitionResult(Collections.singletonList(
                new ActivityTransitionEvent(activityType, transitionType, SystemClock.elapsedRealtimeNanos())));
        int delivered = 0;
        for (PendingIntent target : targets) {
            try {
                target.send(app, 0, result.toExtras());
                delivered++;
            } catch (PendingIntent.CanceledException e) {
                synchronized (registrations) {
                    registrations.remove(target);
                }
            }
        }
        return delivered;
    }

    private static Map<PendingIntent, ActivityTransitionRequest> forApp(Context app) {
        // One application per process: a new one (a new test) starts with no registrations.
        if (registeredApp != app) {
            registrations.clear();
            registeredApp = app;
        }
        return registrations;
    }
}
