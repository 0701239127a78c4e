package com.daldazo.hr.attendance

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.Worker
import androidx.work.WorkerParameters

/**
 * One beat of the bounded high-cadence exit watch: while [ExitMonitor.isWatching], a fresh
 * high-accuracy fix goes to [ExitMonitor.onFix], and the check comes back every
 * [ExitMonitor.CHECK_INTERVAL_MS] until the exit is confirmed or the watch ends.
 */
class ExitCheckWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        val context = applicationContext
        val source = inputData.getString("source") ?: "EXIT_CHECK"
        // The watch expired or was ended (office Wi-Fi, a confirmed exit, the window closing).
        if (!ExitMonitor.isWatching(context)) return Result.success()
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) !=
            PackageManager.PERMISSION_GRANTED
        ) return Result.success()

        // A missing fix (location off, none in time) just waits for the next beat.
        val fix = currentHighAccuracyLocation(context)
        if (fix != null && ExitMonitor.onFix(context, fix, source) is ExitDecision.Confirmed) {
            return Result.success()
        }
        if (ExitMonitor.isWatching(context)) {
            // KEEP would be a no-op while this unique work is still running, so the next beat is
            // appended behind it.
            ExitMonitor.enqueueCheck(
                context, source, ExitMonitor.CHECK_INTERVAL_MS, ExistingWorkPolicy.APPEND_OR_REPLACE
            )
        }
        return Result.success()
    }
}
