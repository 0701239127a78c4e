/*
 * Keeps the attendance window in step with the clock: each call of apply compares the current
 * window state with the stored gate state and runs the open or close steps only on a change, then
 * arms one alarm for the next check. On opening it registers the stored geofences and the activity
 * tracker and starts a presence check in WorkManager. On closing it tears that monitoring down and
 * resets presence state. The alarm fires AttendanceWindowReceiver, which calls apply again, so
 * scheduling continues only while a policy yields a next check time.
 */
package com.daldazo.hr.attendance

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit

object AttendanceWindowScheduler {
    const val PRESENCE_CHECK_WORK = "daldazo_attendance_window_presence_check"
    private const val REQUEST_CODE = 8096
    const val STATUS_REFRESH_WORK = "daldazo_attendance_status_refresh"

    /** Tag of the verification work cancelled when the window closes. */
    const val VERIFICATION_TAG = "daldazo_geofence_verification"

    /**
     * Enqueues the one-shot presence check run by [AttendanceWindowPresenceWorker].
     */
    fun enqueuePresenceCheck(context: Context, opensAt: Long, policy: ExistingWorkPolicy = ExistingWorkPolicy.KEEP) {
        // The open instant goes into the input data so the worker measures its thirty-minute
        // budget from the window opening, not from each retry; linear 60-second backoff spaces
        // retries roughly 60, 120, 180 seconds apart.
        val request = OneTimeWorkRequestBuilder<AttendanceWindowPresenceWorker>()
            .setInputData(workDataOf(AttendanceWindowPresenceWorker.KEY_OPENED_AT to opensAt))
            .setBackoffCriteria(BackoffPolicy.LINEAR, 60, TimeUnit.SECONDS)
            .build()
        // The unique name allows only one check; the default KEEP leaves a pending one alone,
        // while apply passes REPLACE so a new opening brings a fresh open instant.
        WorkManager.getInstance(context).enqueueUniqueWork(
            PRESENCE_CHECK_WORK,
            policy,
            request
        )
    }

    /**
     * Locking the object keeps two calls from interleaving the read and write of the gate state,
     * which could otherwise run the open or close steps twice.
     */
    @Synchronized
    fun apply(context: Context) {
        val appContext = context.applicationContext
        // With monitoring off or no assignments everything is cancelled and no next alarm is
        // armed.
        if (!GeofenceRepository.isMonitoringEnabled(appContext) ||
            GeofenceRepository.assignments(appContext).isEmpty()
        ) {
            cancel(appContext)
            return
        }
        AutoAttendanceMaintenance.ensureScheduled(appContext)
        val now = System.currentTimeMillis()
        val insideWindow = GeofenceRepository.isWithinAttendanceWindow(appContext, now)
        // The stored state may be null, as after cancel; null passes both the != true and != false
        // tests, so the first call afterwards always runs either the open or the close steps.
        val previousWindowState = GeofenceRepository.windowGateState(appContext)
        GeofenceRepository.setWindowGateState(appContext, insideWindow)

        if (insideWindow) {
            if (previousWindowState != true) {
                GeofenceRepository.recordRawTransition(
                    appContext,
                    type = "ATTENDANCE_WINDOW_OPENED"
                )
                // A registration failure is logged by exception class name and does not stop the
                // tracker or the presence check from starting.
                runCatching { GeofenceRegistrar.registerStored(appContext) }
                    .exceptionOrNull()?.let { error ->
                        GeofenceRepository.recordRawTransition(
                            appContext,
                            type = "ATTENDANCE_WINDOW_REGISTER_ERROR",
                            errorCode = error.javaClass.simpleName
                        )
                    }
                ActivityTransitionTracker.register(appContext)
                enqueuePresenceCheck(appContext, now, ExistingWorkPolicy.REPLACE)
            }
        } else if (previousWindowState != false) {
            GeofenceRepository.recordRawTransition(
                appContext,
                type = "ATTENDANCE_WINDOW_CLOSED"
            )
            // Closing the window stops all monitoring.
            runCatching { GeofenceRegistrar.removeAll(appContext) }
            AttendanceLocationService.stop(appContext)
            val workManager = WorkManager.getInstance(appContext)
            // Verification work is found by tag, the presence check by its unique name.
            workManager.cancelAllWorkByTag(VERIFICATION_TAG)
            workManager.cancelUniqueWork(PRESENCE_CHECK_WORK)
            GeofenceRepository.resetPresenceState(appContext)
            ExitMonitor.reset(appContext)
            ActivityTransitionTracker.unregister(appContext)
            AttendanceNotificationHelper.markAllOutside(appContext)
        }

        val policy = GeofenceRepository.attendanceWindowPolicy(appContext)
        // A status refresh is requested only inside the window, with a policy, and while an open
        // shift holds the window open.
        if (insideWindow && policy != null) {
            // Refresh the shift status while an open shift holds the window open.
            val inWorkingHours = AttendanceWindow.isHeldOpenByOpenShift(
                policy,
                AttendanceWindow.istEpochMinutes(now)
            )
            if (inWorkingHours) {
                enqueueStatusRefresh(appContext)
            }
        }
        scheduleNext(appContext, policy, now)
    }

    /**
     * Enqueues a network-constrained status refresh through [GeofenceSyncWorker], keeping any
     * refresh that is already pending.
     */
    private fun enqueueStatusRefresh(context: Context) {
        val request = OneTimeWorkRequestBuilder<GeofenceSyncWorker>()
            .setInputData(workDataOf("status_refresh" to true))
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP means repeated alarms during a shift never stack refreshes while one is pending.
        WorkManager.getInstance(context).enqueueUniqueWork(
            STATUS_REFRESH_WORK,
            ExistingWorkPolicy.KEEP,
            request
        )
    }

    /**
     * Sets the gate state to null so the next apply treats either window state as a change.
     */
    fun cancel(context: Context) {
        val alarmManager = context.applicationContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager?
        alarmManager?.cancel(pendingIntent(context))
        GeofenceRepository.setWindowGateState(context, null)
        AutoAttendanceMaintenance.cancel(context)
        ExitMonitor.reset(context)
        ActivityTransitionTracker.unregister(context)
    }

    private fun scheduleNext(context: Context, policy: AttendanceWindowPolicy?, nowMillis: Long) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return
        val pendingIntent = pendingIntent(context)
        // With no policy, or no further check time, the alarm is cancelled and the cycle stops
        // until apply is called from elsewhere.
        val nextIstEpochMinutes = policy?.let {
            AttendanceWindow.nextCheckAt(
                policy = it,
                epochMinutes = AttendanceWindow.istEpochMinutes(nowMillis)
            )
        }
        if (nextIstEpochMinutes == null) {
            alarmManager.cancel(pendingIntent)
            return
        }

        // The trigger is never earlier than five seconds from now; a next check time already in
        // the past fires at now plus 5000 ms.
        val triggerAt = AttendanceWindow.millisForIstEpochMinutes(nextIstEpochMinutes)
            .coerceAtLeast(nowMillis + 5_000L)

        when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                triggerAt,
                pendingIntent
            )

            // On Android 12 and later without exact-alarm permission, an inexact alarm that may
            // still fire in idle mode is used.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !alarmManager.canScheduleExactAlarms() -> {
                try {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
                } catch (_: SecurityException) {
                    alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
                }
            }

            else -> try {
                // An exact idle-capable alarm is tried first, dropping to an inexact one if the
                // system refuses it.
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            } catch (_: SecurityException) {
                alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
            }
        }
    }

    /**
     * The same request code and intent on every call make cancel and a new schedule target the one
     * existing alarm.
     */
    private fun pendingIntent(context: Context): PendingIntent {
        val intent = Intent(context.applicationContext, AttendanceWindowReceiver::class.java)
        return PendingIntent.getBroadcast(
            context.applicationContext,
            REQUEST_CODE,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
