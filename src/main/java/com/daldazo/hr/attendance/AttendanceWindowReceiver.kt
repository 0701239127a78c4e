package com.daldazo.hr.attendance

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Alarm receiver that re-evaluates the attendance window.
 */
class AttendanceWindowReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        AttendanceWindowScheduler.apply(context)
    }
}
