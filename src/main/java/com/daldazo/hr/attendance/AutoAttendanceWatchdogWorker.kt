package com.daldazo.hr.attendance

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.Worker
import androidx.work.WorkerParameters
import app.device.MultiCallbackHandler
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

/**
 * Periodic watchdog for automatic attendance. Inside the attendance window it
 * reports setup problems, re-registers geofences when needed, resumes the GPS
 * [ExitMonitor], and from a fresh fix either requests an exit check (punched in,
 * outside every fence) or a presence check (not punched in, on site).
 */
class AutoAttendanceWatchdogWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        if (!GeofenceRepository.isMonitoringEnabled(applicationContext)) return Result.success()
        if (GeofenceRepository.assignments(applicationContext).isEmpty()) return Result.success()

        // This runs before the window check, so the window schedule is refreshed even on runs that
        // stop at the next line.
        AttendanceWindowScheduler.apply(applicationContext)

        if (!GeofenceRepository.isWithinAttendanceWindow(applicationContext)) return Result.success()

        reportSetupProblems(applicationContext)

        // Self-heal a dropped geofence registration.
        AutoAttendanceMaintenance.reRegisterIfNeeded(applicationContext)

        // Re-arm the activity-transition stream if its signals are not available.
        if (!ActivityTransitionTracker.signals(applicationContext).available) {
            ActivityTransitionTracker.register(applicationContext)
        }

        // Heartbeat the GPS exit-monitor while it is watching.
        if (ExitMonitor.isWatching(applicationContext)) {
            // With KEEP, a check that is already queued or running is not replaced, so the
            // heartbeat never restarts one in progress.
            ExitMonitor.enqueueCheck(applicationContext, "WATCHDOG_RESUME", 0L, ExistingWorkPolicy.KEEP)
        }

        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) return Result.success()
        if (!AutoAttendanceMaintenance.isLocationEnabled(applicationContext)) return Result.success()

        // If no fix arrives within the wait, the run ends quietly with success. Nothing is retried
        // until the next period.
        val fix = balancedLocation(applicationContext) ?: return Result.success()
        // Mock-provider fixes are never used for exit or presence decisions.
        if (fix.isFromMockProvider) return Result.success()
        ExitMonitor.onFix(applicationContext, fix, "WATCHDOG")

        // The assignments are read again after the checks above, which may have changed stored
        // state.
        val assignments = GeofenceRepository.assignments(applicationContext)
        val distances = assignments.associateWith { assignment ->
            val results = FloatArray(1)
            Location.distanceBetween(
                fix.latitude, fix.longitude, assignment.latitude, assignment.longitude, results
            )
            results[0].toDouble()
        }
        // Outside every fence even when the fix's accuracy (capped at 100 m) is counted in its favour.
        val outsideAllFences = distances.none { (assignment, distance) ->
            (distance - minOf(fix.accuracy.toDouble(), 100.0)) <= assignment.radius
        }
        // Inside a fence even after adding the fix's accuracy (capped at 25 m).
        val strongFenceVerified = distances.any { (assignment, distance) ->
            minOf(fix.accuracy.toDouble(), 25.0) + distance <= assignment.radius
        }
        // Office Wi-Fi is consulted only when the fix alone is not strong enough.
        val wifiVerified = !strongFenceVerified &&
            OfficeWifiStore.officeWifiSeen(applicationContext, assignments.map { it.id })
        val accept = strongFenceVerified || wifiVerified

        // When punched in, only an exit is considered. The acceptance flags are not used on this
        // path.
        if (ExitMonitor.isPunchedIn(applicationContext)) {
            if (outsideAllFences) {
                ExitMonitor.requestExitCheck(applicationContext, "WATCHDOG", fix.time)
            }
        } else if (accept && !punchedOutRecently(applicationContext)) {
            AttendanceWindowScheduler.enqueuePresenceCheck(applicationContext, System.currentTimeMillis())
        }
        return Result.success()
    }

    /** A fresh balanced-accuracy fix, waiting at most 20 seconds; null if the request fails. */
    private fun balancedLocation(context: Context): Location? {
        // Worker.doWork runs on a background thread, so blocking here on the latch is allowed.
        // Both listeners release the latch.
        val latch = CountDownLatch(1)
        val found = Ref.ObjectRef<Location?>()
        val cancellation = CancellationTokenSource()
        runCatching {
            LocationServices.getFusedLocationProviderClient(context)
                .getCurrentLocation(Priority.PRIORITY_BALANCED_POWER_ACCURACY, cancellation.token)
                .addOnSuccessListener(MultiCallbackHandler(21, LocationCallback(found, latch, 1)))
                .addOnFailureListener(LatchFailureListener(latch, 1))
        }.onFailure { return null }
        latch.await(20, TimeUnit.SECONDS)
        // The request is cancelled after a timeout so a late callback cannot fire once the method
        // has returned.
        cancellation.cancel()
        return found.element
    }

    /** True when the last punch-out was less than 720 minutes (12 hours) ago. */
    private fun punchedOutRecently(context: Context): Boolean {
        val window = GeofenceRepository.attendanceWindowPolicy(context) ?: return false
        // Both values are compared in minutes from AttendanceWindow.istEpochMinutes, for example
        // 600 minutes ago is less than 720, so the result is true.
        val lastPunchOutAbs = window.lastPunchOutAbs ?: return false
        val nowAbs = AttendanceWindow.istEpochMinutes(System.currentTimeMillis())
        return nowAbs - lastPunchOutAbs < 720
    }

    private fun reportSetupProblems(context: Context) {
        fun granted(permission: String) =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

        // Only the first matching problem is reported on each run, in the order shown. Once
        // location is fixed, the next run can surface the permission problem.
        val problem = when {
            !AutoAttendanceMaintenance.isLocationEnabled(context) -> Triple(
                "location_off",
                "Location is turned off",
                "Turn on Location so your attendance keeps being marked automatically."
            )
            !granted(Manifest.permission.ACCESS_FINE_LOCATION) -> Triple(
                "location_permission",
                "Location access was removed",
                "Open Worklane and allow precise location so automatic attendance can work."
            )
            // Background location is a separate permission only from API 29 onward.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !granted(Manifest.permission.ACCESS_BACKGROUND_LOCATION) -> Triple(
                "background_location",
                "Allow location all the time",
                "Automatic attendance needs location \"Allow all the time\". Open Worklane to fix it."
            )
            AppHibernationHelper.isRestricted(context) -> Triple(
                "app_hibernation",
                "Automatic attendance may pause",
                "Turn off \"Pause app activity if unused\" for Worklane so attendance keeps working."
            )
            else -> null
        } ?: return
        AttendanceNotificationHelper.showAutoAttendanceProblem(
            context, problem.first, problem.second, problem.third
        )
    }

    companion object {
        /** Success listener body: keep the fix (null when none was available) and release the wait. */
        fun storeLocationAndRelease(found: Ref.ObjectRef<Location?>, latch: CountDownLatch, location: Location?) {
            found.element = location
            latch.countDown()
        }

        /** Failure listener body: release the wait, which then returns no fix. */
        @JvmStatic
        fun countDownOnError(latch: CountDownLatch, e: Exception) {
            latch.countDown()
        }

        /** Success listener adapter: hands the task result to the fix handler. */
        fun onWatchdogResult(cb: AttendanceCallback, result: Any?) {
            cb(result as Location?)
        }
    }
}
