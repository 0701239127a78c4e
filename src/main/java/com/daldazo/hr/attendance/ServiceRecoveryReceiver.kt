package com.daldazo.hr.attendance

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Re-registers stored geofences, restarts [AttendanceLocationService] and reschedules sync and
 * recovery when the location service should be running.
 */
class ServiceRecoveryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // When the service should not run, nothing is re-registered or rescheduled.
        if (!GeofenceRepository.shouldLocationServiceBeRunning(context)) return
        // A geofence registration failure must not stop the service restart and rescheduling
        // below.
        runCatching { GeofenceRegistrar.registerStored(context) }
        AttendanceLocationService.start(context)
        GeofenceRepository.scheduleSync(context)
        GeofenceRepository.scheduleServiceRecovery(context)
    }
}
