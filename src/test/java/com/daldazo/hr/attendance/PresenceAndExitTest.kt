/*
 * Drives the presence and exit logic end to end under Robolectric: fixes go in through
 * LocationManager's shadow, WorkManager's test driver releases workers, and looper idling moves
 * the clock. Dwell verification, the location service's exit engine, repeated exit checks with an
 * office-Wi-Fi cancel, the window-open presence check and activity-transition hints are each
 * tested from the stored settings to the queued events and repository state. Workers that wait for
 * Task listeners or fixes posted to the main looper are run off the main thread while the test
 * keeps idling it.
 */
package com.daldazo.hr.attendance

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.DetectedActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.Executors

/**
 * The presence and exit jobs, fed with fixes through LocationManager. The app's code is
 * instrumented so that its System.currentTimeMillis() follows Robolectric's clock, which the
 * looper moves.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.daldazo.hr"])
class PresenceAndExitTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val site = WorkAssignment(7, "HQ", 12.9716, 77.5946, 150.0)
    private val punchedIn = """{"isPunchedIn":true}"""

    @Before
    fun setUp() {
        // A fixed start instant, so that fix times, Wi-Fi days and throttles are measured from the
        // same clock in every test.
        SystemClock.setCurrentTimeMillis(1_750_000_000_000L)
        Fixtures.initWorkManager(app)
    }

    private fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /** A fix [north] metres north of the site, stamped now, given to LocationManager. */
    private fun fix(north: Double): Location {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            // Dividing the metres by 111,195 gives degrees of latitude, so fix(20.0) lands about
            // 20 m north of the centre, inside the 150 m radius, and fix(200.0) lands outside it.
            latitude = site.latitude + north / 111_195.0
            longitude = site.longitude
            accuracy = 10f
            // Both stamps come from the shadow clocks, so a fix counts as fresh for code that
            // compares it with the current time.
            time = ShadowSystem.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        // Runs the delivered location callbacks before returning.
        idle()
        return location
    }

    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Runs [block] off the main thread and gives it a fix [north] metres out 3 s into its wait for one. */
    private fun <T> withFixDuringWait(north: Double, block: () -> T): T {
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        val executor = Executors.newSingleThreadExecutor()
        val future = executor.submit(Callable(block))
        var sent = false
        while (!future.isDone) {
            // A passive-provider listener shows that the block has started waiting for a fix. The
            // fix is sent only once, after 3 s of that wait.
            if (!sent && locations.getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).isNotEmpty()) {
                idle(3)
                fix(north)
                sent = true
            }
            // The looper keeps being idled so that the worker's listener callbacks and Task
            // results are delivered. Unlike Fixtures.offMain, this loop has no deadline.
            idle()
            Thread.sleep(5)
        }
        executor.shutdown()
        return future.get()
    }

    private fun work(name: String) = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get()

    private fun events() = GeofenceRepository.pendingEvents(app)

    @Test
    fun dwellInsideFenceQueuesVerifiedIn() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        Fixtures.settings(app, listOf(site))
        GeofenceRegistrar.register(app, listOf(site))
        idle()
        fix(20.0)
        // 61 s is past the loitering delay, so the dwell transition fires and enqueues the site's
        // verification work, named with site id 7.
        idle(61) // the loitering delay
        val verification = work("daldazo_geofence_enter_7").single()
        // The work is still ENQUEUED because its constraints are not yet met.
        assertEquals(WorkInfo.State.ENQUEUED, verification.state)
        // A second inside fix is given so that verification finds a recent one when it runs.
        fix(25.0)
        // Releasing the constraints runs the worker synchronously, and it waits on a main-looper
        // Task, so it has to run off the main thread.
        Fixtures.offMain { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(verification.id) }
        val event = events().single()
        assertEquals("IN", event["action"])
        assertEquals("GEOFENCE_DWELL", event["trigger_source"])
        assertEquals("ENTRY_CONFIRMED", (event["presence_evidence"] as JSONObject).getString("decision"))
        assertEquals("IN", GeofenceRepository.confirmedPresence(app))
    }

    @Test
    fun fixesOutsideForTheRequiredTimeQueueOutWithProof() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        Fixtures.settings(app, listOf(site), policyJson = punchedIn)
        // Starting the service directly, while punched in, makes its fix stream feed the exit
        // engine.
        Robolectric.buildService(AttendanceLocationService::class.java).create().startCommand(0, 1)
        idle()
        // Activity unknown: 15 minutes and 4 good fixes.
        repeat(4) {
            // Fixes at 1,000 m to 1,150 m, 5 minutes apart: four fixes spanning 3 × 300 s = 900 s,
            // which the proof reports.
            fix(1_000.0 + it * 50)
            if (it < 3) idle(5 * 60)
        }
        val event = events().single()
        assertEquals("OUT", event["action"])
        assertEquals("EXIT_ENGINE_LOCATION_SERVICE", event["trigger_source"])
        val proof = event["presence_evidence"] as JSONObject
        assertEquals("EXIT_CONFIRMED", proof.getString("decision"))
        assertEquals(4, proof.getInt("gps_fix_count"))
        assertEquals(900, proof.getInt("duration_sec"))
        // Once the OUT is confirmed and queued, the watch ends.
        assertFalse(ExitMonitor.isWatching(app))
    }

    @Test
    fun exitCheckComesBackUntilOfficeWifiCancelsTheSuspicion() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        Fixtures.settings(app, listOf(site), policyJson = punchedIn)
        val bssid = "00:11:22:33:44:55"
        val day = 86_400_000L
        // Learning the radio one day apart makes it trusted, following the two-distinct-days rule
        // of OfficeWifiStoreTest.
        OfficeWifiStore.learn(app, 7, ShadowSystem.currentTimeMillis() - day, mapOf(bssid to -60))
        OfficeWifiStore.learn(app, 7, ShadowSystem.currentTimeMillis(), mapOf(bssid to -60))
        // Opens the suspicion, which asks for an exit check in 2 minutes.
        ExitMonitor.onFix(app, fix(400.0), "GEOFENCE_EXIT")
        assertTrue(ExitMonitor.hasActiveSuspicion(app))
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        idle(120)
        // A fresh fix, still 420 m out, is given just before the first exit check runs.
        fix(420.0)
        val first = work(ExitMonitor.EXIT_CHECK_WORK).single()
        Fixtures.offMain { driver.setInitialDelayMet(first.id) }
        // Still outside: the next beat is queued behind this one.
        val next = work(ExitMonitor.EXIT_CHECK_WORK).single { it.id != first.id }
        assertEquals(WorkInfo.State.ENQUEUED, next.state)

        idle(120)
        // The scan's timestamp is in microseconds since boot, so elapsedRealtime in milliseconds
        // is multiplied by 1000 to make the result current.
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf(ScanResult().apply {
            BSSID = bssid
            level = -60
            timestamp = SystemClock.elapsedRealtime() * 1000
        }))
        fix(440.0)
        Fixtures.offMain { driver.setInitialDelayMet(next.id) }
        // The trusted radio cancels the exit for site 7: a transition is recorded and the watch
        // stops.
        assertTrue(GeofenceRepository.latestRawTransitionAt(app, "EXIT_CANCELLED_OFFICE_WIFI", 7) > 0)
        assertFalse(ExitMonitor.isWatching(app))
        // Only the two checks already seen exist, so no further beat was queued after the cancel.
        assertEquals(2, work(ExitMonitor.EXIT_CHECK_WORK).size)
        assertTrue(events().isEmpty())
    }

    @Test
    fun windowOpenCheckQueuesInInsideAndAsksForExitCheckOutside() {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        Fixtures.settings(app, listOf(site))
        // A fix computed while the worker waits is fresh, though newer than the worker's start.
        withFixDuringWait(30.0) { AttendanceWindowScheduler.enqueuePresenceCheck(app, ShadowSystem.currentTimeMillis()) }
        // The fix 30 m inside the fence, delivered during the wait, produced an IN tagged as a
        // window-open check.
        assertEquals("ATTENDANCE_WINDOW_OPEN", events().single()["trigger_source"])

        // Later, punched in, 200 m out: outside the site but not clearly gone for the exit engine.
        idle(30 * 60)
        fix(200.0)
        // The check at 200 m queues nothing: no second event and no suspicion. It still arms the
        // exit watch and an exit check.
        Fixtures.offMain { AttendanceWindowScheduler.enqueuePresenceCheck(app, ShadowSystem.currentTimeMillis()) }
        assertEquals(1, events().size)
        assertFalse(ExitMonitor.hasActiveSuspicion(app))
        assertTrue(ExitMonitor.isWatching(app))
        assertTrue(work(ExitMonitor.EXIT_CHECK_WORK).any { it.state == WorkInfo.State.ENQUEUED })
    }

    @Test
    fun activityTransitionIsStoredAndItsExitHintThrottled() {
        // Without location the exit check it asks for ends at once.
        grant(Manifest.permission.ACTIVITY_RECOGNITION)
        Fixtures.settings(app, listOf(site), policyJson = punchedIn)
        ActivityTransitionTracker.register(app)
        idle()
        fun report(type: Int): Long {
            // reportTransition returns 1 here, which the test requires before reading the stored
            // state.
            assertEquals(1, ActivityRecognition.reportTransition(app, type, ActivityTransition.ACTIVITY_TRANSITION_ENTER))
            idle()
            // The latest EXIT_CHECK_REQUESTED time shows whether this transition asked for a new
            // exit check.
            return GeofenceRepository.latestRawTransitionAt(app, "EXIT_CHECK_REQUESTED", null)
        }
        val firstHint = report(DetectedActivity.IN_VEHICLE)
        val signals = ActivityTransitionTracker.signals(app)
        assertTrue(signals.available)
        assertEquals("IN_VEHICLE", signals.activity)
        // The moving transition both requested the check and set lastMovingAtMs to that same time.
        assertTrue(firstHint > 0 && signals.lastMovingAtMs == firstHint)

        idle(60)
        // 60 s after the first hint, RUNNING is stored as the activity, but the hint time stays
        // the same.
        assertEquals(firstHint, report(DetectedActivity.RUNNING)) // within 10 minutes: no new hint
        assertEquals("RUNNING", ActivityTransitionTracker.signals(app).activity)
        idle(10 * 60)
        // 660 s after the first hint, the 10-minute throttle has passed, so a new exit check is
        // requested.
        assertTrue(report(DetectedActivity.ON_BICYCLE) > firstHint)
        // A STILL transition is stored but is no exit hint and leaves the last movement alone.
        val moving = ActivityTransitionTracker.signals(app).lastMovingAtMs
        idle(15 * 60)
        report(DetectedActivity.STILL)
        assertEquals("STILL", ActivityTransitionTracker.signals(app).activity)
        // lastMovingAtMs still holds the ON_BICYCLE time, so STILL does not count as movement.
        assertEquals(moving, ActivityTransitionTracker.signals(app).lastMovingAtMs)
    }
}
