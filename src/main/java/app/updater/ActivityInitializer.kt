package app.updater

import com.daldazo.hr.DaldazoMainActivity
import com.daldazo.hr.attendance.AttendanceWindowScheduler

/**
 * Lazy initializers of the main activity, picked by kind. Kind 0 is its deferred start: apply the
 * attendance schedule, so a freshly signed-in user's window, alarms and watchdog are set without
 * waiting for a reboot.
 */
class ActivityInitializer(val kind: Int, val activity: DaldazoMainActivity) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> AttendanceWindowScheduler.apply(activity)
        }
    }
}
