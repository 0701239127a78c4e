package com.daldazo.hr.attendance

import android.content.Context
import android.location.LocationManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import app.camera.ContextCallback
import app.device.MultiCallbackHandler
import java.util.concurrent.TimeUnit

/**
 * Keeps the auto punch-in/punch-out engine alive.
 *
 *  - [ensureScheduled]       : the periodic watchdog ([AutoAttendanceWatchdogWorker]) that
 *                              heartbeats the GPS exit-monitor and re-checks setup health,
 *                              plus the periodic roster refresh.
 *  - [reRegisterIfNeeded]    : re-arms the geofences when they are marked as needing it.
 *  - [requestRosterSyncNow] /
 *    [ROSTER_PERIODIC_WORK] : refresh the roster in the background.
 */
object AutoAttendanceMaintenance {

    private const val PREFS = "daldazo_auto_attendance_maintenance"
    private const val FENCES_NEED_REGISTRATION = "fences_need_registration_v1"
    const val WATCHDOG_WORK = "daldazo_auto_attendance_watchdog"
    const val ROSTER_PERIODIC_WORK = "daldazo_auto_attendance_roster_periodic"
    const val ROSTER_NOW_WORK = "daldazo_auto_attendance_roster_now"

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun rosterInput(): Data = Data.Builder().putBoolean(GeofenceSyncWorker.KEY_ROSTER_REFRESH, true).build()

    private fun networkConstraints(): Constraints =
        Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /** Enqueued with KEEP, so repeated calls leave existing schedules alone. */
    fun ensureScheduled(context: Context) {
        val work = WorkManager.getInstance(context.applicationContext)
        work.enqueueUniquePeriodicWork(
            WATCHDOG_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<AutoAttendanceWatchdogWorker>(15, TimeUnit.MINUTES).build()
        )
        work.enqueueUniquePeriodicWork(
            ROSTER_PERIODIC_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<GeofenceSyncWorker>(6, TimeUnit.HOURS)
                .setInputData(rosterInput())
                .setConstraints(networkConstraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5, TimeUnit.MINUTES)
                .build()
        )
    }

    /**
     * All three unique names are cancelled, including a pending immediate roster refresh.
     */
    fun cancel(context: Context) {
        val work = WorkManager.getInstance(context.applicationContext)
        work.cancelUniqueWork(WATCHDOG_WORK)
        work.cancelUniqueWork(ROSTER_PERIODIC_WORK)
        work.cancelUniqueWork(ROSTER_NOW_WORK)
    }

    fun isLocationEnabled(context: Context): Boolean {
        val location = ContextCompat.getSystemService(context, LocationManager::class.java) ?: return false
        // API 28 added a single location switch. Older releases count location as on when either
        // the network or the GPS provider is enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            location.isLocationEnabled
        } else {
            location.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ||
                location.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
    }

    // --- Geofence re-registration ------------------------------------------

    fun markFencesNeedRegistration(context: Context) {
        prefs(context).edit().putBoolean(FENCES_NEED_REGISTRATION, true).apply()
    }

    /**
     * Re-arm the geofences if they are marked as needed (or `force`), and only
     * when monitoring is enabled, we are inside the attendance window, and the
     * platform location switch is on. The mark is cleared once registration succeeds.
     */
    fun reRegisterIfNeeded(context: Context, force: Boolean = false) {
        val app = context.applicationContext
        // Without force, an unset flag means nothing to do. The flag is read as false when it was
        // never written.
        if (!force && !prefs(app).getBoolean(FENCES_NEED_REGISTRATION, false)) return
        if (!isLocationEnabled(app)) return
        if (!GeofenceRepository.isMonitoringEnabled(app)) return
        if (!GeofenceRepository.isWithinAttendanceWindow(app)) return
        // registerStored may return null. In that case no listener is attached and the mark stays
        // set, so the next watchdog run tries again.
        runCatching { GeofenceRegistrar.registerStored(app) }
            .onSuccess { task ->
                // The mark is cleared only when the registration task succeeds. A failed task
                // leaves it set for the next attempt.
                task?.addOnSuccessListener(MultiCallbackHandler(20, ContextCallback(5, app)))
            }
            .onFailure { error ->
                GeofenceRepository.recordRawTransition(
                    app, "GEOFENCE_REREGISTER_ERROR", null, errorCode = error.javaClass.simpleName
                )
            }
    }

    /** Success listener body of [reRegisterIfNeeded]: the fences are armed, so clear the mark. */
    @JvmStatic
    fun clearFencesFlag(context: Context, result: Void?): Unit? =
        prefs(context).edit().remove(FENCES_NEED_REGISTRATION).apply()

    /** Success listener adapter: hands the task result to the listener. */
    fun invokeListener(fn: (Any?) -> Any?, result: Any?) {
        fn(result)
    }

    /** Kick off an immediate background roster refresh. */
    fun requestRosterSyncNow(context: Context) {
        // REPLACE drops any pending immediate refresh, so repeated requests collapse into the
        // newest one. The periodic roster work has a separate name and is not touched.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            ROSTER_NOW_WORK,
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<GeofenceSyncWorker>()
                .setInputData(rosterInput())
                .setConstraints(networkConstraints())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
        )
    }
}
