/*
 * Restores attendance scheduling and fences after system events. A boot or app update clears the
 * window gate state, reapplies the attendance window schedule and schedules a sync. A clock or
 * timezone change only reapplies the schedule. A location provider change, while monitoring is
 * enabled, forces re-registration when location is on and otherwise marks the fences as needing
 * registration.
 */
package com.daldazo.hr.attendance

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.LocationManager

class GeofenceRestoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                GeofenceRepository.setWindowGateState(context, null)
                AttendanceWindowScheduler.apply(context)
                GeofenceRepository.scheduleSync(context)
            }
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED -> AttendanceWindowScheduler.apply(context)
            LocationManager.PROVIDERS_CHANGED_ACTION -> {
                if (!GeofenceRepository.isMonitoringEnabled(context)) return
                if (AutoAttendanceMaintenance.isLocationEnabled(context)) {
                    AutoAttendanceMaintenance.reRegisterIfNeeded(context, force = true)
                } else {
                    AutoAttendanceMaintenance.markFencesNeedRegistration(context)
                }
            }
        }
    }
}
