package com.daldazo.hr.attendance

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * Verifies a geofence DWELL from a fresh fix, the way [AttendanceWindowPresenceWorker] verifies
 * the window opening, and queues the verified IN dated to its input `detected_at`.
 */
class GeofenceVerificationWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        val context = applicationContext
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) return Result.failure()
        if (!GeofenceRepository.isMonitoringEnabled(context)) return Result.success()

        val action = inputData.getString("action") ?: "IN"
        val source = inputData.getString("source") ?: "GEOFENCE_DWELL"
        val detectedAt = inputData.getLong("detected_at", System.currentTimeMillis())
        // The entry counts only if the window was open when it was detected.
        if (!GeofenceRepository.isWithinAttendanceWindow(context, detectedAt)) return Result.success()
        if (GeofenceRepository.isAutoInSuppressed(context)) return Result.success()
        val assignmentId = inputData.getInt("assignment_id", -1)
        val assignment = GeofenceRepository.assignments(context).firstOrNull { it.id == assignmentId }
            ?: return Result.success()

        // A missing, mock, stale or coarse fix is retried (LINEAR backoff), not taken as absence.
        val fix = currentHighAccuracyLocation(context) ?: return Result.retry()
        if (fix.isFromMockProvider) return Result.retry()
        val freshEnough = System.currentTimeMillis() - fix.time in 0L..120_000L
        if (!freshEnough || fix.accuracy <= 0f || fix.accuracy > 80f) return Result.retry()
        ExitMonitor.onFix(context, fix, source)

        val accuracy = fix.accuracy.toDouble()
        val results = FloatArray(1)
        Location.distanceBetween(fix.latitude, fix.longitude, assignment.latitude, assignment.longitude, results)
        val distance = results[0].toDouble()
        // Inside as the presence worker judges it: the distance plus the accuracy (capped at 25 m)
        // fits the radius, or office Wi-Fi is in sight within the monitoring radius plus accuracy.
        val inside = distance + accuracy.coerceAtMost(25.0) <= assignment.radius ||
            (OfficeWifiStore.officeWifiSeen(context, listOf(assignment.id)) &&
                distance <= assignment.monitoringRadius + accuracy)
        if (!inside) {
            GeofenceRepository.recordRawTransition(context, type = "GEOFENCE_DWELL_NOT_INSIDE", assignmentId = assignment.id)
            return Result.success()
        }
        GeofenceRepository.recordRawTransition(context, type = "GEOFENCE_DWELL_INSIDE", assignmentId = assignment.id)
        if (GeofenceRepository.confirmVerifiedPresence(
                context = context, state = action, siteId = assignment.id, atMs = detectedAt
            )
        ) {
            GeofenceRepository.enqueueVerifiedEvent(
                context, action, assignment, fix.latitude, fix.longitude, accuracy, distance, source, detectedAt,
                ExitMonitor.entryEvidence(context, assignment.id, accuracy, distance, detectedAt),
            ) ?: return Result.success()
            GeofenceRepository.scheduleSync(context, true)
        }
        return Result.success()
    }
}
