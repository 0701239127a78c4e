/*
 * Turns geofence broadcasts into attendance actions. For each triggering fence whose request id
 * parses to an assignment, it logs the raw transition and then acts. ENTER and DWELL mark the
 * fence entered, cancel pending exit work and start the location service, and DWELL also enqueues
 * a check-in verification job. EXIT records the departure and requests an exit check. Outside the
 * attendance window only EXIT is acted on, and an error event only logs its code and flags the
 * fences for re-registration.
 */
package com.daldazo.hr.attendance

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingEvent

import java.util.concurrent.TimeUnit

class GeofenceTransitionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intents that carry no geofencing event are ignored.
        val event = GeofencingEvent.fromIntent(intent) ?: return
        if (event.hasError()) {
            GeofenceRepository.recordRawTransition(
                context = context,
                type = "GEOFENCE_ERROR",
                errorCode = event.errorCode.toString(),
            )
            // An error event has no fence to act on, so the fences are flagged for maintenance to
            // register again.
            AutoAttendanceMaintenance.markFencesNeedRegistration(context)
            return
        }
        val appContext = context.applicationContext
        val workManager = WorkManager.getInstance(appContext)
        (event.triggeringGeofences ?: emptyList()).forEach { geofence ->
            val assignmentId = GeofenceRegistrar.assignmentId(geofence.requestId) ?: return@forEach
            // Cancelling this unique name on ENTER and DWELL drops any pending exit work for the
            // same assignment.
            val autoExitWorkName = "daldazo_geofence_exit_$assignmentId"
            // One timestamp per fence is shared by the raw log, markDeparture, the exit check and
            // the DWELL fallback.
            val occurredAtMs = System.currentTimeMillis()
            GeofenceRepository.recordRawTransition(
                context = context,
                type = when (event.geofenceTransition) {
                    Geofence.GEOFENCE_TRANSITION_ENTER -> "GEOFENCE_ENTER"
                    Geofence.GEOFENCE_TRANSITION_EXIT -> "GEOFENCE_EXIT"
                    Geofence.GEOFENCE_TRANSITION_DWELL -> "GEOFENCE_DWELL"
                    else -> "GEOFENCE_UNKNOWN"
                },
                assignmentId = assignmentId,
                atMs = occurredAtMs,
            )
            // EXIT always passes, so a departure after hours is still recorded. ENTER, DWELL and
            // unknown types are logged as suppressed and then dropped.
            if (
                !GeofenceRepository.isWithinAttendanceWindow(context) &&
                event.geofenceTransition != Geofence.GEOFENCE_TRANSITION_EXIT
            ) {
                GeofenceRepository.recordRawTransition(
                    context = context,
                    type = "OUTSIDE_WINDOW_SUPPRESSED",
                    assignmentId = assignmentId,
                    atMs = occurredAtMs,
                )
                return@forEach
            }
            when (event.geofenceTransition) {
                Geofence.GEOFENCE_TRANSITION_ENTER -> {
                    workManager.cancelUniqueWork(autoExitWorkName)
                    GeofenceRepository.markFenceEntered(context, assignmentId)
                    AttendanceLocationService.start(context)
                }
                Geofence.GEOFENCE_TRANSITION_EXIT -> {
                    // Once every fence has been left, the location service is stopped after a grace period.
                    GeofenceRepository.markDeparture(context, occurredAtMs)
                    val allEmployeeFencesExited =
                        GeofenceRepository.markFenceExited(context, assignmentId)
                    if (allEmployeeFencesExited) {
                        // The stop is scheduled 600,000 ms, which is ten minutes, out.
                        GeofenceRepository.scheduleLocationServiceStop(
                            context,
                            600_000L,
                        )
                    }
                    // The exit check is requested on every EXIT, with a 60,000 ms delay argument,
                    // whether or not other fences are still occupied.
                    ExitMonitor.requestExitCheck(
                        context,
                        "GEOFENCE_EXIT",
                        occurredAtMs,
                        60_000L,
                    )
                }
                Geofence.GEOFENCE_TRANSITION_DWELL -> {
                    workManager.cancelUniqueWork(autoExitWorkName)
                    GeofenceRepository.markFenceEntered(context, assignmentId)
                    AttendanceLocationService.start(context)
                    // The check-in time is backdated to the last logged ENTER for this assignment
                    // when that time is positive and itself within the attendance window;
                    // otherwise the dwell time is used. For example, an ENTER at 08:58 followed by
                    // a DWELL at 08:59 yields 08:58.
                    val enterOccurredAtMs = GeofenceRepository.latestRawTransitionAt(
                        context = context,
                        type = "GEOFENCE_ENTER",
                        assignmentId = assignmentId,
                    ).takeIf {
                        it > 0L &&
                            GeofenceRepository.isWithinAttendanceWindow(context, it)
                    } ?: occurredAtMs
                    // REPLACE on a per-assignment name means a repeated DWELL supersedes any
                    // verification still pending for that assignment.
                    enqueueVerification(
                        workManager = workManager,
                        uniqueWorkName =
                            "daldazo_geofence_enter_$assignmentId",
                        assignmentId = assignmentId,
                        action = "IN",
                        source = "GEOFENCE_DWELL",
                        delayMinutes = 0,
                        detectedAtMs = enterOccurredAtMs,
                    )
                }
            }
        }
    }

    /**
     * Packs the arguments into input data for GeofenceVerificationWorker and enqueues the job
     * under its unique name, tagged for group queries.
     */
    private fun enqueueVerification(
        workManager: WorkManager,
        uniqueWorkName: String,
        assignmentId: Int,
        action: String,
        source: String,
        delayMinutes: Long,
        detectedAtMs: Long,
    ) {
        val inputData = Data.Builder()
            .putInt("assignment_id", assignmentId)
            .putString("action", action)
            .putString("source", source)
            .putLong("detected_at", detectedAtMs)
            .build()
        val work = OneTimeWorkRequestBuilder<GeofenceVerificationWorker>()
            .setInputData(inputData)
            .addTag("daldazo_geofence_verification")
            .setInitialDelay(delayMinutes, TimeUnit.MINUTES)
            .setBackoffCriteria(BackoffPolicy.LINEAR, 60, TimeUnit.SECONDS)
            .setConstraints(
                Constraints.Builder()
                    .setRequiresBatteryNotLow(true)
                    .build(),
            )
            .build()
        workManager.enqueueUniqueWork(
            uniqueWorkName,
            ExistingWorkPolicy.REPLACE,
            work,
        )
    }
}
