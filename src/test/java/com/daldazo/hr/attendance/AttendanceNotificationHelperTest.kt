/*
 * Checks AttendanceNotificationHelper's notification bookkeeping. Problem notices are keyed,
 * sync-pending and punch-success notices for one event share a slot, and all of them post on the
 * alert channel. markAllOutside removes a check-in's success notice but leaves problem notices and
 * OUT successes.
 */
package com.daldazo.hr.attendance

import android.app.NotificationManager
import app.broadcast.AlertChannels
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AttendanceNotificationHelperTest {
    @Test
    fun oneNotificationPerKeyOrEventAndCheckInsTakenBackOutside() {
        val app = RuntimeEnvironment.getApplication()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
        AttendanceNotificationHelper.showAutoAttendanceProblem(app, "location_off", "Location is turned off", "Turn it on")
        AttendanceNotificationHelper.showAutoAttendanceProblem(app, "location_off", "Location is turned off", "Turn it on")
        AttendanceNotificationHelper.showSyncPending(app, true, "e1")
        AttendanceNotificationHelper.showPunchSuccess(app, true, "e1")
        // The same key twice and the same event e1 twice each collapse into one notification, so 2
        // are posted in all.
        assertEquals(2, posted.allNotifications.size)
        assertEquals(AlertChannels.CHANNEL_ID, posted.allNotifications.last().channelId)

        AttendanceNotificationHelper.markAllOutside(app)
        // After markAllOutside, only the problem notice's title is left.
        assertEquals(listOf("Location is turned off"), posted.allNotifications.map { it.extras.getString("android.title") })
        // Only the checked-in one went: an OUT's success stays.
        AttendanceNotificationHelper.showPunchSuccess(app, false, "e2")
        AttendanceNotificationHelper.markAllOutside(app)
        // What remains is the problem notice plus the OUT success for e2.
        assertEquals(2, posted.allNotifications.size)
    }
}
