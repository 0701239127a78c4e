/*
 * Launches DaldazoMainActivity under Robolectric with one work assignment and a schedule policy.
 * It checks that startup creates the high-importance alert channel with a raw-resource sound and
 * keeps FLAG_SECURE off the window. After the main looper runs, exactly one alarm should target
 * AttendanceWindowReceiver.
 */
package com.daldazo.hr

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import android.view.WindowManager.LayoutParams.FLAG_SECURE
import app.broadcast.AlertChannels
import com.daldazo.hr.attendance.AttendanceWindowReceiver
import com.daldazo.hr.attendance.Fixtures
import com.daldazo.hr.attendance.WorkAssignment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DaldazoMainActivityTest {
    @Test
    fun launchCreatesTheAlertChannelKeepsTheWindowUnsecuredAndAppliesTheSchedule() {
        val context = RuntimeEnvironment.getApplication()
        Fixtures.initWorkManager(context)
        // Fallback window 540 to 1080 minutes is 09:00 to 18:00, with 30 minutes lead and 30
        // minutes trail.
        Fixtures.settings(
            context, listOf(WorkAssignment(7, "Office", 12.97, 77.59, 150.0)),
            policyJson = """{"fallbackStartMinutes":540,"fallbackEndMinutes":1080,"leadMinutes":30,"trailMinutes":30}""",
        )
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(DaldazoMainActivity::class.java.name, launch.component!!.className)
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)!!)

        // The raw id is pinned because the channel's sound URI below embeds it as a number.
        assertEquals(2131558401, R.raw.alert_sound)
        val activity = Robolectric.buildActivity(DaldazoMainActivity::class.java, launch).setup().get()
        val channel = context.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(AlertChannels.CHANNEL_ID)
        // The sound URI is built from the package name and that numeric resource id.
        assertEquals("android.resource://com.daldazo.hr/2131558401", channel.sound.toString())
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)

        activity.window.addFlags(FLAG_SECURE)
        // The flag reads back as 0 after addFlags, so the window stays unsecured.
        assertEquals(0, activity.window.attributes.flags and FLAG_SECURE)

        // The schedule is applied through the main looper, so it must idle before the alarm
        // exists.
        shadowOf(Looper.getMainLooper()).idle()
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AttendanceWindowReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
    }
}
