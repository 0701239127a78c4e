/*
 * Registers for activity-recognition ENTER transitions on five activity types, delivered by
 * broadcast to ActivityTransitionReceiver, and keeps the results in a private SharedPreferences
 * file. onTransitions takes the newest ENTER event, converts its boot-relative stamp to wall-clock
 * time, stores it, logs it to GeofenceRepository and may ask ExitMonitor for an exit check, at
 * most once per ten minutes. signals reads the stored state back as an ActivitySnapshot.
 * Registration is marked by a timestamp written on task success and removed on async failure,
 * unregister or missing permission. register and unregister depend on pendingIntent building the
 * same PendingIntent each time.
 */
package com.daldazo.hr.attendance

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock

import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity

import androidx.core.content.ContextCompat
import app.device.MultiCallbackHandler

object ActivityTransitionTracker {
    private const val PREFS = "daldazo_activity_transitions"
    private const val LAST_ACTIVITY = "last_activity_v1"
    private const val LAST_ACTIVITY_AT = "last_activity_at_v1"
    private const val LAST_MOVING_AT = "last_moving_at_v1"
    private const val LAST_EXIT_CHECK_HINT_AT = "last_exit_check_hint_at_v1"
    private const val REGISTERED_AT = "registered_at_v1"
    private const val REQUEST_CODE = 8097
    /**
     * 10 × 60 × 1000 = 600,000 ms between exit-check requests.
     */
    private const val EXIT_CHECK_HINT_INTERVAL_MS = 10L * 60L * 1000L
    /**
     * ON_FOOT is not requested, though activityName still maps it.
     */
    private val trackedActivities = listOf(
        DetectedActivity.STILL,
        DetectedActivity.WALKING,
        DetectedActivity.RUNNING,
        DetectedActivity.ON_BICYCLE,
        DetectedActivity.IN_VEHICLE,
    )

    fun hasPermission(context: Context): Boolean {
        // From Android Q on, the platform runtime permission applies; earlier versions check the
        // Play services permission string.
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Manifest.permission.ACTIVITY_RECOGNITION
        } else {
            "com.google.android.gms.permission.ACTIVITY_RECOGNITION"
        }
        return ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED
    }

    fun register(context: Context) {
        if (!hasPermission(context)) {
            // Dropping the marker makes signals report the tracker as unavailable.
            prefs(context).edit().remove(REGISTERED_AT).apply()
            return
        }
        val transitions = trackedActivities.map { activityType ->
            ActivityTransition.Builder()
                .setActivityType(activityType)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build()
        }
        // runCatching covers exceptions thrown synchronously by the client call; asynchronous task
        // failures reach the failure listener instead. Both paths log ACTIVITY_REGISTER_ERROR with
        // the exception's simple class name.
        runCatching {
            ActivityRecognition.getClient(context.applicationContext)
                .requestActivityTransitionUpdates(ActivityTransitionRequest(transitions), pendingIntent(context))
                .addOnSuccessListener(MultiCallbackHandler(16, { _: Any? ->
                    prefs(context).edit().putLong(REGISTERED_AT, System.currentTimeMillis()).apply()
                }))
                .addOnFailureListener { error ->
                    prefs(context).edit().remove(REGISTERED_AT).apply()
                    GeofenceRepository.recordRawTransition(
                        context = context,
                        type = "ACTIVITY_REGISTER_ERROR",
                        errorCode = error.javaClass.simpleName,
                    )
                }
        }.onFailure { error ->
            GeofenceRepository.recordRawTransition(
                context = context,
                type = "ACTIVITY_REGISTER_ERROR",
                errorCode = error.javaClass.simpleName,
            )
        }
    }

    fun unregister(context: Context) {
        // The marker is removed before the permission check, so signals reports unavailable even
        // when the removal call is skipped.
        prefs(context).edit().remove(REGISTERED_AT).apply()
        if (!hasPermission(context)) return
        runCatching {
            ActivityRecognition.getClient(context.applicationContext)
                .removeActivityTransitionUpdates(pendingIntent(context))
        }
    }

    internal fun onTransitions(context: Context, result: ActivityTransitionResult) {
        // Only the ENTER event with the latest elapsed-realtime stamp is used; with none, nothing
        // is recorded.
        val event = result.transitionEvents
            .filter { it.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER }
            .maxByOrNull { it.elapsedRealTimeNanos } ?: return

        val now = System.currentTimeMillis()
        // The event's age is subtracted from the current wall clock. Example: elapsed now
        // 50,000,000,000 ns, event at 48,000,000,000 ns gives 2,000 ms, so now 1,000,000 becomes
        // 998,000. An event stamped later than now is clamped to an age of zero.
        val eventAtWallClock = now -
            ((SystemClock.elapsedRealtimeNanos() - event.elapsedRealTimeNanos) / 1_000_000L).coerceAtLeast(0L)
        val activityName = activityName(event.activityType)
        prefs(context).edit()
            .putString(LAST_ACTIVITY, activityName)
            .putLong(LAST_ACTIVITY_AT, eventAtWallClock)
            .apply {
                // STILL does not count as movement, so lastMovingAtMs holds the last non-STILL
                // ENTER.
                if (event.activityType != DetectedActivity.STILL) {
                    putLong(LAST_MOVING_AT, eventAtWallClock)
                }
                apply()
            }

        GeofenceRepository.recordRawTransition(
            context = context,
            type = "ACTIVITY_$activityName",
            atMs = eventAtWallClock,
        )

        // Vehicle, bicycle and running count as fast enough to suggest leaving, regardless of
        // suspicion.
        val isExitSpeed = event.activityType == DetectedActivity.IN_VEHICLE ||
            event.activityType == DetectedActivity.ON_BICYCLE ||
            event.activityType == DetectedActivity.RUNNING
        // Suspicion is only queried when the activity alone does not already suggest leaving.
        if (isExitSpeed ||
            (event.activityType != DetectedActivity.STILL && ExitMonitor.hasActiveSuspicion(context))
        ) {
            // A missing value reads as 0, so the first qualifying event always passes the interval
            // check.
            val lastHint = prefs(context).getLong(LAST_EXIT_CHECK_HINT_AT, 0L)
            // Example: last hint 1,000,000, now 1,500,000 gives 500,000 < 600,000, so no request.
            // The stored stamp is now, not the event time.
            if (now - lastHint >= EXIT_CHECK_HINT_INTERVAL_MS) {
                prefs(context).edit().putLong(LAST_EXIT_CHECK_HINT_AT, now).apply()
                ExitMonitor.requestExitCheck(
                    context,
                    "ACTIVITY_$activityName",
                    eventAtWallClock,
                )
            }
        }
    }

    fun signals(context: Context): ActivitySnapshot {
        val prefs = prefs(context)
        // Available requires both current permission and a positive registration timestamp.
        val registered = hasPermission(context) && prefs.getLong(REGISTERED_AT, 0L) > 0L
        return ActivitySnapshot(
            available = registered,
            activity = prefs.getString(LAST_ACTIVITY, null) ?: "UNKNOWN",
            lastMovingAtMs = prefs.getLong(LAST_MOVING_AT, 0L),
        )
    }

    fun clear(context: Context) {
        // Clears every key, including the exit-check rate limit.
        prefs(context).edit().clear().apply()
    }

    private fun pendingIntent(context: Context): PendingIntent {
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android S on, a mutability flag is mandatory; mutable lets the transition
            // result be added to the intent.
            flags = flags or PendingIntent.FLAG_MUTABLE
        }
        // The fixed request code and target keep this PendingIntent equal across calls, so
        // unregister matches what register requested.
        val intent = Intent(context.applicationContext, ActivityTransitionReceiver::class.java)
        return PendingIntent.getBroadcast(
            context.applicationContext,
            REQUEST_CODE,
            intent,
            flags,
        )
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Success listener adapter of [register]: hands the task result to the listener. */
    fun invokeListener(cb: (Any?) -> Any?, result: Any?) {
        cb(result)
    }

    /**
     * Types outside this list, including any future ones, become UNKNOWN.
     */
    private fun activityName(activityType: Int): String = when (activityType) {
        DetectedActivity.STILL -> "STILL"
        DetectedActivity.WALKING -> "WALKING"
        DetectedActivity.RUNNING -> "RUNNING"
        DetectedActivity.IN_VEHICLE -> "IN_VEHICLE"
        DetectedActivity.ON_BICYCLE -> "ON_BICYCLE"
        DetectedActivity.ON_FOOT -> "ON_FOOT"
        else -> "UNKNOWN"
    }
}
