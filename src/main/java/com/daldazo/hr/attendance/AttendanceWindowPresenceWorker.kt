package com.daldazo.hr.attendance

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import androidx.core.content.ContextCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.device.MultiCallbackHandler
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

class AttendanceWindowPresenceWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        val context = applicationContext

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) return Result.failure()

        if (!GeofenceRepository.isMonitoringEnabled(context)) return Result.success()

        val now = System.currentTimeMillis()
        if (!GeofenceRepository.isWithinAttendanceWindow(context, now)) return Result.success()

        // Give up once the window has been open for more than thirty minutes.
        val retryBudgetMs = 30L * 60L * 1000L
        val windowOpenedAt = inputData.getLong(KEY_OPENED_AT, now)
        if (now - windowOpenedAt > retryBudgetMs) {
            GeofenceRepository.recordRawTransition(context, "WINDOW_OPEN_CHECK_ABANDONED_STALE", errorCode = "attempt=$runAttemptCount")
            return Result.success()
        }

        val assignments = GeofenceRepository.assignments(context)
        if (assignments.isEmpty()) return Result.success()

        // Retry when no high-accuracy fix could be obtained.
        val captured = currentHighAccuracyLocation(context) ?: return Result.retry()
        // Record the fix as a location ping before the checks below.
        GeofenceRepository.enqueueLocationPing(context, captured, provider = "ANDROID_ATTENDANCE_WINDOW_OPEN")
        GeofenceRepository.scheduleSync(context)
        // A mock provider is not a usable position; retry instead.
        if (captured.isFromMockProvider) {
            GeofenceRepository.recordRawTransition(context, "WINDOW_OPEN_MOCK_LOCATION_REJECTED", errorCode = "attempt=$runAttemptCount")
            return Result.retry()
        }
        // Accept only fixes at most two minutes old on arrival with an accuracy of up to 80 metres.
        val freshEnough = System.currentTimeMillis() - captured.time in 0L..120_000L
        if (!freshEnough || captured.accuracy <= 0f || captured.accuracy > 80f) {
            return Result.retry()
        }
        ExitMonitor.onFix(context, captured, "WINDOW_OPEN")

        val captureRadiusMetres = captured.accuracy.toDouble()
        val officeCandidates = assignments.associateWith { assignment ->
            val results = FloatArray(1)
            Location.distanceBetween(
                captured.latitude,
                captured.longitude,
                assignment.latitude,
                assignment.longitude,
                results
            )
            results[0].toDouble()
        }
        val officeWifiSeenAssignmentIds = assignments.map { it.id }
            .filter { assignmentId -> OfficeWifiStore.officeWifiSeen(context, listOf(assignmentId)) }
            .toSet()
        // Inside when the distance plus the capped accuracy fits the office radius, or when office
        // Wi-Fi was seen and the distance is within the monitoring radius plus the accuracy.
        val reachableOffices = officeCandidates.filterKeys { assignment ->
            val distanceMeters = officeCandidates.getValue(assignment)
            val phoneUncertainty = captureRadiusMetres.coerceAtMost(25.0)
            phoneUncertainty + distanceMeters <= assignment.radius.toDouble() ||
                (assignment.id in officeWifiSeenAssignmentIds &&
                    distanceMeters <= assignment.monitoringRadius.toDouble() + captureRadiusMetres)
        }

        reachableOffices.minByOrNull { it.value }?.let { (matchedAssignment, matchedDistanceMeters) ->
            GeofenceRepository.recordRawTransition(
                context,
                type = "WINDOW_OPEN_INSIDE",
                assignmentId = matchedAssignment.id
            )
            if (GeofenceRepository.confirmVerifiedPresence(
                    context = context,
                    state = "IN",
                    siteId = matchedAssignment.id,
                    atMs = now
                )
            ) {
                enqueue(
                    context = context,
                    eventType = "IN",
                    matchedAssignment,
                    captured,
                    captureRadiusMetres,
                    matchedDistanceMeters,
                    now
                )
            }
            return Result.success()
        }

        val nearestMiss = officeCandidates.minByOrNull { it.value }!!
        GeofenceRepository.recordRawTransition(
            context,
            type = "WINDOW_OPEN_NOT_INSIDE",
            assignmentId = nearestMiss.key.id
        )
        // Outside every office: let the exit monitor check a punched-in worker.
        if (ExitMonitor.isPunchedIn(context)) {
            ExitMonitor.requestExitCheck(context, "WINDOW_OPEN", now)
        }
        return Result.success()
    }

    private fun enqueue(
        context: Context,
        eventType: String,
        assignment: WorkAssignment,
        location: Location,
        captureRadiusMetres: Double,
        distanceMetres: Double,
        capturedAt: Long,
    ) {
        GeofenceRepository.enqueueVerifiedEvent(
            context,
            eventType,
            assignment,
            location.latitude,
            location.longitude,
            captureRadiusMetres,
            distanceMetres,
            "ATTENDANCE_WINDOW_OPEN",
            capturedAt,
            if (eventType == "IN") {
                ExitMonitor.entryEvidence(context, assignment.id, captureRadiusMetres, distanceMetres, capturedAt)
            } else {
                null
            },
        ) ?: return
        GeofenceRepository.scheduleSync(context, true)
    }

    companion object {
        /** Input key carrying the window-open instant so the retry budget survives backoff attempts. */
        const val KEY_OPENED_AT = "opened_at"
    }
}

// Blocks for up to twenty seconds waiting for a single high-accuracy fix; null when none arrived.
fun currentHighAccuracyLocation(context: Context): Location? {
    val latch = CountDownLatch(1)
    val result = Ref.ObjectRef<Location?>()
    val cancellationTokenSource = CancellationTokenSource()
    LocationServices.getFusedLocationProviderClient(context.applicationContext)
        .getCurrentLocation(
            Priority.PRIORITY_HIGH_ACCURACY,
            cancellationTokenSource.token
        )
        .addOnSuccessListener(MultiCallbackHandler(19, LocationCallback(result, latch, 0)))
        .addOnFailureListener(LatchFailureListener(latch, 0))
    latch.await(20, TimeUnit.SECONDS)
    cancellationTokenSource.cancel()
    return result.element
}

// The fix handler of the presence worker; a success may carry no fix at all, hence Location?.
typealias AttendanceCallback = (Location?) -> Any?

// Success listener body: keep the fix (null when none was available) and release the waiting worker.
fun storeLocationResult(result: Ref.ObjectRef<Location?>, latch: CountDownLatch, location: Location?) {
    result.element = location
    latch.countDown()
}

// Failure listener body: release the waiting worker, which then sees no fix.
fun countDownOnFailure(latch: CountDownLatch, e: Exception) {
    latch.countDown()
}

// Success listener adapter: hands the task result to the fix handler.
fun onPresenceResult(cb: AttendanceCallback, result: Any?) {
    cb(result as Location?)
}
