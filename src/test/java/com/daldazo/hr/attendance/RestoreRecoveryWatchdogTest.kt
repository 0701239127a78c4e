/*
 * Robolectric tests for the attendance app's boot path, its service-recovery alarm chain, its
 * reaction to location being switched off and on, and the periodic watchdog worker. Before each
 * test, setUp fixes the clock and initialises WorkManager. Each test stores settings for the one
 * work site through Fixtures, then acts through a broadcast, a receiver call, simulated GPS fixes
 * or a synchronous watchdog run. It checks the results through GeofenceRepository, scheduled
 * alarms, started services, notifications and unique work. The main looper is idled after each
 * broadcast or fix so that queued callbacks run before the assertions.
 */
package com.daldazo.hr.attendance

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem

/** The restore receiver, the service-recovery chain and the periodic watchdog. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.daldazo.hr"])
class RestoreRecoveryWatchdogTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Fence id 7 is the id the tests later use for transitions and fence entry.
     */
    private val site = WorkAssignment(7, "HQ", 12.9716, 77.5946, 150.0)

    @Before
    fun setUp() {
        // The fixed clock makes decisions that depend on the time window repeatable.
        SystemClock.setCurrentTimeMillis(1_750_000_000_000L) // 20:36 IST
        Fixtures.initWorkManager(app)
    }

    /**
     * Returns the receiver or service class that each scheduled alarm's PendingIntent targets, or
     * null if its intent names no component.
     */
    private fun alarmTargets() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .map { shadowOf(it.operation).savedIntent.component?.className }

    /**
     * Simulates a GPS fix the given number of metres due north of the site, then runs the main
     * looper so location listeners receive it.
     */
    private fun fix(north: Double) {
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                // Metres are converted to degrees at 111,195 m per degree, so 1,000 m moves the
                // latitude by about 0.009 degrees.
                latitude = site.latitude + north / 111_195.0
                longitude = site.longitude
                accuracy = 10f
                // Both timestamps are set to the current time so the fix counts as fresh.
                time = ShadowSystem.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Runs the worker's doWork directly on a synchronous executor, inside Fixtures.offMain.
     */
    private fun runWatchdog() = Fixtures.offMain {
        TestWorkerBuilder.from(app, AutoAttendanceWatchdogWorker::class.java, SynchronousExecutor()).build().doWork()
    }

    @Test
    fun bootFromTheManifestReappliesTheWindowAndSchedulesSync() {
        // The fallback window of minutes 540 to 1080 is 09:00 to 18:00, so at the fixed time of
        // 20:36 the gate must come out closed even though it is set open.
        Fixtures.settings(app, listOf(site), policyJson = """{"fallbackStartMinutes":540,"fallbackEndMinutes":1080}""")
        GeofenceRepository.setWindowGateState(app, true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(false, GeofenceRepository.windowGateState(app))
        // Rebooting also arms the alarm for the next window edge.
        assertTrue(AttendanceWindowReceiver::class.java.name in alarmTargets())
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("daldazo_geofence_sync").get().size)
    }

    @Test
    fun recoveryRestartsTheServiceOnlyWhileItShouldRun() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Fixtures.settings(app, listOf(site))
        // No fence has been entered yet, so recovery must not start the service.
        ServiceRecoveryReceiver().onReceive(app, Intent())
        assertNull(shadowOf(app).nextStartedService)

        GeofenceRepository.markFenceEntered(app, 7)
        ServiceRecoveryReceiver().onReceive(app, Intent())
        assertEquals(AttendanceLocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Recovery re-arms itself, which keeps the chain going.
        assertTrue(ServiceRecoveryReceiver::class.java.name in alarmTargets())

        // A later start of the running service schedules the next link too, not only its creation.
        val service = Robolectric.buildService(AttendanceLocationService::class.java).create()
        val alarmManager = app.getSystemService(AlarmManager::class.java)!!
        // All alarms are cancelled first, so the check below proves that startCommand re-arms the
        // chain.
        shadowOf(alarmManager).scheduledAlarms.forEach { alarmManager.cancel(it.operation!!) }
        service.startCommand(0, 1)
        assertTrue(ServiceRecoveryReceiver::class.java.name in alarmTargets())
    }

    @Test
    fun locationOffDropsTheFencesAndLocationOnRegistersThemAgain() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Fixtures.settings(app, listOf(site))
        GeofenceRepository.setWindowGateState(app, true)
        GeofenceRegistrar.registerStored(app)
        fix(1_000.0)
        // As Android switches it: the mode (MODE_CHANGED), then the provider (PROVIDERS_CHANGED).
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        fun switchLocation(on: Boolean) {
            location.setLocationEnabled(on)
            location.setProviderEnabled(LocationManager.GPS_PROVIDER, on)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Switching location off must record a GEOFENCE_ERROR, which the watchdog reports as its
        // only notice.
        switchLocation(false)
        assertTrue(GeofenceRepository.latestRawTransitionAt(app, "GEOFENCE_ERROR", null) > 0)
        runWatchdog()
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Location is turned off", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        switchLocation(true)
        // Re-enabling location and then moving from 1,000 m out to 20 m out must produce an ENTER
        // for fence 7, which shows the fences were registered again.
        fix(1_000.0)
        fix(20.0)
        assertTrue(GeofenceRepository.latestRawTransitionAt(app, "GEOFENCE_ENTER", 7) > 0)
    }

    @Test
    fun watchdogReportsTheFirstProblemAndChecksExitOrPresence() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Fixtures.settings(app, listOf(site), policyJson = """{"isPunchedIn":true}""")
        GeofenceRepository.setWindowGateState(app, true)
        // Punched in and a kilometre out: the exit engine opens a suspicion and the watch starts.
        fix(1_000.0)
        runWatchdog()
        assertTrue(GeofenceRepository.latestRawTransitionAt(app, "EXIT_SUSPECTED", 7) > 0)
        assertTrue(ExitMonitor.isWatching(app))
        val problem = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // Only fine location is granted, so the watchdog reports the missing all-the-time
        // permission.
        assertEquals("Allow location all the time", problem.extras.getCharSequence(Notification.EXTRA_TITLE).toString())

        // Not punched in and on site: the presence check runs and queues the IN.
        Fixtures.settings(app, listOf(site))
        fix(20.0)
        runWatchdog()
        assertEquals("IN", GeofenceRepository.pendingEvents(app).single()["action"])
    }
}
