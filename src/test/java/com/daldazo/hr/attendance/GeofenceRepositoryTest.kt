/*
 * Checks GeofenceRepository against the settings the Flutter side keeps in shared preferences,
 * under Robolectric with the app's wall clock pinned to 10:00 IST on a fixed epoch day and moved
 * only by idling the main looper. Each test seeds preferences through Fixtures.settings and then
 * covers one area: settings and token round-trips, the attendance-window gate, the scheduler's
 * open and close transitions, punch bookkeeping in the stored policy, presence reconciliation with
 * fence tracking and alarms, and the event and ping queues with their sync work. setUp has to run
 * first so that now(), the clock and WorkManager start from the same point.
 */
package com.daldazo.hr.attendance

import android.app.AlarmManager
import android.content.Context
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The instrumented package makes the repository read its time from Robolectric's clock, so
 * SystemClock.setCurrentTimeMillis and looper idling reach the code under test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.daldazo.hr"]) // so the app's System.currentTimeMillis() follows the test clock
class GeofenceRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Both sites have distinct ids (7 and 8), and the presence and fence tests rely on that to
     * tell them apart.
     */
    private val office = WorkAssignment(7, "Office", 12.97, 77.59, 150.0)
    private val depot = WorkAssignment(8, "Depot", 13.01, 77.61, 80.0)

    /** IST minute [minuteOfDay] of epoch day 20000 (2024-10-04) plus [dayOffset] days, as epoch ms. */
    private fun ist(minuteOfDay: Int, dayOffset: Int = 0): Long =
        AttendanceWindow.millisForIstEpochMinutes((20_000L + dayOffset) * 1440L + minuteOfDay)

    /**
     * Reads the raw stored policy JSON so the tests can check which fields a call wrote. It throws
     * if no policy is stored, so use it only after a call that writes one.
     */
    private fun storedPolicy(): JSONObject = JSONObject(
        context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            .getString("flutter.attendance_window_policy", null)!!,
    )

    /** The app's wall clock, which moves with the paused system clock from [ist] 10:00 on. */
    private fun now() = ist(10 * 60) + SystemClock.uptimeMillis() - startUptime
    /**
     * Uptime when setUp ran. now() adds the uptime gained since then to the 10:00 start, so it
     * tracks every advance().
     */
    private var startUptime = 0L

    /**
     * Idling the main looper for ms moves both uptime and the shadow wall clock, and runs any
     * callbacks that fall due in that span.
     */
    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Before
    fun setUp() {
        // Pins the clock to 10:00 IST before anything reads it. For example, ist(600) is IST epoch
        // minute 20000 * 1440 + 600 = 28,800,600.
        SystemClock.setCurrentTimeMillis(ist(10 * 60))
        startUptime = SystemClock.uptimeMillis()
        // Each test gets a WorkManager with a synchronous executor, so the unique sync work below
        // can be inspected at once.
        Fixtures.initWorkManager(context)
    }

    @Test
    fun settingsComeFromTheFlutterSidePreferencesAndTokensGoBackThere() {
        // Keeps the default tokens access-1 and refresh-1 and leaves the policy null.
        Fixtures.settings(context, listOf(office, depot), apiBaseUrl = "http://127.0.0.1:8080/api")
        assertTrue(GeofenceRepository.isMonitoringEnabled(context))
        assertEquals(listOf(office, depot), GeofenceRepository.assignments(context))
        assertEquals("http://127.0.0.1:8080/api", GeofenceRepository.apiBaseUrl(context))
        assertEquals("access-1", GeofenceRepository.accessToken(context))
        assertEquals("refresh-1", GeofenceRepository.refreshToken(context))
        // A null policy in preferences comes back as a null policy, not as an empty one.
        assertNull(GeofenceRepository.attendanceWindowPolicy(context))

        // The block's return value comes back unchanged from trackAuthRefresh, and the token write
        // inside the block is visible afterwards.
        val refreshed = GeofenceRepository.trackAuthRefresh {
            GeofenceRepository.updateTokens(context, "access-2", null)
            "access-2"
        }
        assertEquals("access-2", refreshed)
        val flutter = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        assertEquals("access-2", flutter.getString("flutter.access_token", null))
        // Passing null as the refresh token clears the stored one instead of keeping refresh-1.
        assertNull(GeofenceRepository.refreshToken(context))

        // An entry that does not parse is skipped; the others are kept.
        flutter.edit().putString(
            "flutter.auto_attendance_assignments",
            JSONArray().put(JSONObject().put("id", "x")).put(office.toJson()).toString(),
        ).putBoolean("flutter.auto_attendance_enabled", false).commit()
        // The entry with a string id is dropped, and office, which parses, stays. Changing the
        // enabled flag in the same commit shows that both keys are read fresh on every call.
        assertEquals(listOf(office), GeofenceRepository.assignments(context))
        assertFalse(GeofenceRepository.isMonitoringEnabled(context))
    }

    @Test
    fun windowGateFollowsAnOvernightShiftAndTheMergedRoster() {
        // Writing settings without policyJson leaves the policy key empty, so the next line sees
        // no policy at all.
        Fixtures.settings(context, listOf(office))
        // No policy: punching is not gated.
        assertTrue(GeofenceRepository.isWithinAttendanceWindow(context, ist(12 * 60)))

        // 22:00-06:00 IST with an hour of lead and trail: open 21:00 to 07:00 the next day.
        Fixtures.settings(
            context, listOf(office),
            policyJson = """{"fallbackStartMinutes":1320,"fallbackEndMinutes":360,"leadMinutes":60,"trailMinutes":60}""",
        )
        // 1320 minutes is 22:00 and the lead is 60, so the window opens at 21:00. One minute
        // earlier it is still shut.
        assertFalse(GeofenceRepository.isWithinAttendanceWindow(context, ist(20 * 60 + 59)))
        assertTrue(GeofenceRepository.isWithinAttendanceWindow(context, ist(21 * 60)))
        assertTrue(GeofenceRepository.isWithinAttendanceWindow(context, ist(3 * 60, dayOffset = 1)))
        assertTrue(GeofenceRepository.isWithinAttendanceWindow(context, ist(6 * 60 + 59, dayOffset = 1)))
        // The end of 360 (06:00) plus the 60-minute trail gives 07:00. That minute is already
        // closed, so the end is exclusive while the start at 21:00 is inclusive.
        assertFalse(GeofenceRepository.isWithinAttendanceWindow(context, ist(7 * 60, dayOffset = 1)))

        // An inactive rotation changes nothing; an active one dates its shifts, a null day is off.
        val roster = mapOf(
            AttendanceWindow.dateStringFor(20_000L) to null,
            AttendanceWindow.dateStringFor(20_001L) to ShiftDay(9 * 60, 17 * 60),
        )
        // With the rotation inactive the roster is ignored, and 23:00 still falls in the fallback
        // 21:00 to 07:00 window.
        GeofenceRepository.mergeRotationRoster(context, false, roster)
        assertTrue(GeofenceRepository.isWithinAttendanceWindow(context, ist(23 * 60)))
        // Once the rotation is active, day 20000 is off, which closes 23:00. Day 20001 runs 09:00
        // to 17:00 with the 60-minute lead, which opens 08:00 and leaves 03:00 closed, because the
        // overnight fallback no longer carries over from an off day.
        GeofenceRepository.mergeRotationRoster(context, true, roster)
        assertFalse(GeofenceRepository.isWithinAttendanceWindow(context, ist(23 * 60)))
        assertTrue(GeofenceRepository.isWithinAttendanceWindow(context, ist(8 * 60, dayOffset = 1)))
        assertFalse(GeofenceRepository.isWithinAttendanceWindow(context, ist(3 * 60, dayOffset = 1)))
        // Merging the roster keeps the fallback hours in the stored policy rather than overwriting
        // them.
        assertEquals(1320, storedPolicy().getInt("fallbackStartMinutes"))

        // The gate state is three-valued: null before anyone sets it, and setting null clears it
        // again.
        assertNull(GeofenceRepository.windowGateState(context))
        GeofenceRepository.setWindowGateState(context, false)
        assertEquals(false, GeofenceRepository.windowGateState(context))
        GeofenceRepository.setWindowGateState(context, null)
        assertNull(GeofenceRepository.windowGateState(context))
    }

    @Test
    fun schedulerRunsOnStoredSettingsAndLeavesItsStateInTheRepository() {
        // 09:00-18:00 IST; at 10:00 the window is open, after 19:00 it is closed.
        Fixtures.settings(context, listOf(office), policyJson = """{"fallbackStartMinutes":540,"fallbackEndMinutes":1080}""")
        // At 10:00 the 09:00 to 18:00 window is open, so apply sets the gate to true and records
        // an ATTENDANCE_WINDOW_OPENED transition at the current clock.
        AttendanceWindowScheduler.apply(context)
        assertEquals(true, GeofenceRepository.windowGateState(context))
        assertEquals(now(), GeofenceRepository.latestRawTransitionAt(context, "ATTENDANCE_WINDOW_OPENED", null))
        GeofenceRepository.markFenceEntered(context, office.id)
        assertTrue(GeofenceRepository.confirmVerifiedPresence(context, "IN", office.id, now()))
        // 10:00 plus 9 h 1 s is 19:00:01, after the close, so the second apply flips the gate and
        // records the close.
        advance(9 * 3_600_000L + 1_000)
        AttendanceWindowScheduler.apply(context)
        assertEquals(false, GeofenceRepository.windowGateState(context))
        assertEquals(now(), GeofenceRepository.latestRawTransitionAt(context, "ATTENDANCE_WINDOW_CLOSED", null))
        // Closing the window reset the local presence and the entered fences.
        assertNull(GeofenceRepository.confirmedPresence(context))
        // Depot was never entered, so true here means no fence is left entered. The office fence
        // marked above was therefore cleared when the window closed.
        assertTrue(GeofenceRepository.markFenceExited(context, depot.id))
    }

    @Test
    fun punchesUpdateThePolicyAndReportOnlyRealChanges() {
        Fixtures.settings(context, listOf(office), policyJson = """{"fallbackStartMinutes":540,"fallbackEndMinutes":1080}""")
        // The first IN changes the stored state, so the call reports true.
        assertTrue(GeofenceRepository.recordConfirmedPunch(context, "IN", ist(9 * 60)))
        assertTrue(GeofenceRepository.isPunchedInPerWindowPolicy(context))
        // A second IN five minutes later, and the server's matching state, are not changes, so
        // both calls report false.
        assertFalse(GeofenceRepository.recordConfirmedPunch(context, "IN", ist(9 * 60 + 5)))
        assertFalse(GeofenceRepository.recordServerPunchState(context, true))

        // A punch-out at 19:30 IST keeps the window open until 20:30 IST.
        assertTrue(GeofenceRepository.recordConfirmedPunch(context, "OUT", ist(19 * 60 + 30)))
        // The punch-out flips isPunchedIn and stamps the date and minute 1170 (19:30), while
        // leaving the fallback start at 540.
        assertFalse(storedPolicy().getBoolean("isPunchedIn"))
        assertEquals("2024-10-04", storedPolicy().getString("lastPunchOutDate"))
        assertEquals(19 * 60 + 30, storedPolicy().getInt("lastPunchOutMinutes"))
        assertEquals(540, storedPolicy().getInt("fallbackStartMinutes"))
        // After a punch-out the window stays open for an hour: 20:29 is open and 20:30 is closed,
        // even though the fallback end is 18:00.
        assertTrue(GeofenceRepository.isWithinAttendanceWindow(context, ist(20 * 60 + 29)))
        assertFalse(GeofenceRepository.isWithinAttendanceWindow(context, ist(20 * 60 + 30)))
        assertFalse(GeofenceRepository.recordServerPunchState(context, false))
        // Repeating the same punch-out, or a server state that agrees with it, reports no change.
        assertFalse(GeofenceRepository.recordConfirmedPunch(context, "OUT", ist(19 * 60 + 30)))

        // Without a stored policy the punch state is kept in a minimal one, which stays ungated.
        Fixtures.settings(context, listOf(office))
        // With no stored policy, a server OUT matches the implied not-punched-in state, so nothing
        // is written and the call returns false.
        assertFalse(GeofenceRepository.recordServerPunchState(context, false))
        assertTrue(GeofenceRepository.recordServerPunchState(context, true))
        // The minimal policy holds only the flag and no window fields, so isWithinAttendanceWindow
        // stays ungated.
        assertEquals("""{"isPunchedIn":true}""", storedPolicy().toString())
        assertTrue(GeofenceRepository.isWithinAttendanceWindow(context))
        // The server's punch-out, first seen now, is dated now.
        assertTrue(GeofenceRepository.recordServerPunchState(context, false))
        // lastPunchOutAbs is kept in IST epoch minutes, so it is compared with istEpochMinutes of
        // the current clock rather than with milliseconds.
        assertEquals(
            AttendanceWindow.istEpochMinutes(now()),
            GeofenceRepository.attendanceWindowPolicy(context)!!.lastPunchOutAbs,
        )
    }

    @Test
    fun presenceIsPromotedOnlyAsTheReconciliationRulesAllow() {
        Fixtures.settings(context, listOf(office, depot))
        // t0 is 10:00. The confirmations below are stamped a minute or more apart, and the clock
        // itself is not advanced until after resetPresenceState.
        val t0 = now()
        fun confirm(state: String, siteId: Int, atMs: Long) =
            GeofenceRepository.confirmVerifiedPresence(context = context, state = state, siteId = siteId, atMs = atMs)

        // An OUT with no standing presence promotes nothing, and confirmedPresence stays null.
        assertFalse(confirm("OUT", office.id, t0))
        assertNull(GeofenceRepository.confirmedPresence(context))
        assertTrue(confirm("IN", office.id, t0))
        assertEquals("IN", GeofenceRepository.confirmedPresence(context))
        // A second IN at the same site is not promoted, and the standing IN is what pauses
        // auto-IN.
        assertFalse(confirm("IN", office.id, t0 + 60_000))
        assertTrue(GeofenceRepository.isAutoInSuppressed(context))
        // An IN at a different site is promoted even though an IN already stands.
        assertTrue(confirm("IN", depot.id, t0 + 120_000))
        assertTrue(confirm("OUT", depot.id, t0 + 180_000))
        assertEquals("OUT", GeofenceRepository.confirmedPresence(context))
        // A repeated OUT is not promoted. The IN that follows is, which sets the 6-hour staleness
        // check up to start at t0 + 5 min.
        assertFalse(confirm("OUT", depot.id, t0 + 240_000))
        assertTrue(confirm("IN", depot.id, t0 + 300_000))
        // An IN of 6 h or more is stale: the OUT ends it but asks for no event.
        assertFalse(confirm("OUT", depot.id, t0 + 300_000 + 6 * 3_600_000L))
        assertEquals("OUT", GeofenceRepository.confirmedPresence(context))

        // Auto-IN stays paused while the IN stands and for the exit-watch length after a departure.
        GeofenceRepository.resetPresenceState(context)
        // After a reset nothing stands, so auto-IN is no longer paused.
        assertFalse(GeofenceRepository.isAutoInSuppressed(context))
        assertTrue(confirm("IN", office.id, now()))
        advance(60_000)
        GeofenceRepository.markDeparture(context, now())
        // The departure is marked at the current clock. After WATCH_WINDOW_MS minus 1 s auto-IN is
        // still paused.
        advance(ExitMonitor.WATCH_WINDOW_MS - 1_000)
        assertTrue(GeofenceRepository.isAutoInSuppressed(context))
        // The clock is now 1 s past WATCH_WINDOW_MS after the departure, so the pause is over. The
        // pause therefore ends within 1 s either side of WATCH_WINDOW_MS.
        advance(2_000)
        assertFalse(GeofenceRepository.isAutoInSuppressed(context))

        // Entered fences keep the location service wanted; the last exit arms its stop.
        GeofenceRepository.resetPresenceState(context)
        assertFalse(GeofenceRepository.shouldLocationServiceBeRunning(context))
        GeofenceRepository.markFenceEntered(context, office.id)
        GeofenceRepository.markFenceEntered(context, depot.id)
        assertTrue(GeofenceRepository.shouldLocationServiceBeRunning(context))
        // Leaving office while depot is still entered returns false: the service stays wanted and
        // no stop is armed.
        assertFalse(GeofenceRepository.markFenceExited(context, office.id))
        // The last entered fence goes, so the call returns true, the caller's cue to arm the stop.
        assertTrue(GeofenceRepository.markFenceExited(context, depot.id))
        assertFalse(GeofenceRepository.shouldLocationServiceBeRunning(context))
        // The stop is delayed by 600,000 ms (10 minutes), and the recovery alarm is armed
        // separately.
        GeofenceRepository.scheduleLocationServiceStop(context, 600_000L)
        GeofenceRepository.scheduleServiceRecovery(context)
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // single() also asserts that exactly one service alarm and, below, exactly one broadcast
        // alarm were set.
        val stop = alarms.single { shadowOf(it.operation).isServiceIntent }
        assertEquals(now() + 600_000L, stop.triggerAtTime)
        assertEquals(AttendanceLocationService.ACTION_STOP_IF_IDLE, shadowOf(stop.operation).savedIntent.action)
        val recovery = alarms.single { shadowOf(it.operation).isBroadcastIntent }
        // The recovery alarm fires 15 minutes after the current clock.
        assertEquals(now() + 15 * 60_000L, recovery.triggerAtTime)
        assertEquals(ServiceRecoveryReceiver::class.java.name, shadowOf(recovery.operation).savedIntent.component!!.className)
    }

    @Test
    fun eventQueueEnqueuesDefersAcknowledgesAndRejects() {
        Fixtures.settings(context, listOf(office))
        // Five seconds before 10:00 IST, which is 04:29:55 UTC, so the event's time differs from
        // the queueing time.
        val atMs = ist(10 * 60) - 5_000
        fun enqueue(state: String, at: Long) = GeofenceRepository.enqueueVerifiedEvent(
            context, state, office, 12.9701, 77.5901, 12.0, 14.5, "ATTENDANCE_WINDOW_OPEN", at,
            JSONObject().put("decision", "ENTRY_CONFIRMED"),
        )
        val inId = enqueue("IN", atMs)
        assertNotNull(inId)
        // The same action at the same time for the same site is refused and returns null, so
        // enqueuing twice does not duplicate the event.
        assertNull(enqueue("IN", atMs))
        val outId = enqueue("OUT", atMs + 60_000)!!

        val pending = GeofenceRepository.pendingEvents(context)
        // Pending events come back in the order they were queued.
        assertEquals(listOf(inId, outId), pending.map { it["event_id"] })
        val event = pending.first()
        assertEquals("IN", event["action"])
        assertEquals(office.id, event["assignment_id"])
        assertEquals(12.0, (event["accuracy"] as Number).toDouble(), 0.0)
        assertEquals(14.5, (event["distance_from_center_meters"] as Number).toDouble(), 0.0)
        assertEquals("ATTENDANCE_WINDOW_OPEN", event["trigger_source"])
        assertEquals(atMs, (event["created_at_ms"] as Number).toLong())
        // created_at_ms keeps the caller's time, while queued_at_ms is the clock at enqueue, here
        // 5 s later.
        assertEquals(now(), (event["queued_at_ms"] as Number).toLong())
        assertEquals("ENTRY_CONFIRMED", (event["presence_evidence"] as JSONObject).getString("decision"))
        // The UTC string is built from created_at_ms, not from the queueing time.
        assertEquals("2024-10-04T04:29:55.000Z", event["event_time_utc"])
        assertTrue(GeofenceRepository.isEventReadyForSync(event))
        assertEquals(0, GeofenceRepository.geofenceMismatchRetryCount(event))

        // A geofence mismatch holds the event back, then it is ready again.
        GeofenceRepository.defer(context, inId!!, 422, "Outside geofence")
        // A deferral with 422 and this message counts as a geofence-mismatch retry and holds the
        // event back from sync.
        val deferred = GeofenceRepository.pendingEvents(context).first()
        assertEquals(1, GeofenceRepository.geofenceMismatchRetryCount(deferred))
        assertFalse(GeofenceRepository.isEventReadyForSync(deferred))
        // Five minutes later the same event is ready again, and it is still pending rather than
        // dropped.
        advance(5 * 60_000L)
        assertTrue(GeofenceRepository.isEventReadyForSync(GeofenceRepository.pendingEvents(context).first()))

        GeofenceRepository.acknowledge(context, inId)
        assertEquals(listOf(outId), GeofenceRepository.pendingEvents(context).map { it["event_id"] })
        // A rejected event leaves the pending queue but is copied into the rejected_v1 list with
        // its code and message.
        GeofenceRepository.reject(context, outId, 422, "shift not active")
        assertTrue(GeofenceRepository.pendingEvents(context).isEmpty())
        val rejected = JSONArray(
            context.getSharedPreferences("daldazo_geofence_repository", Context.MODE_PRIVATE)
                .getString("rejected_v1", null),
        ).getJSONObject(0)
        assertEquals(outId, rejected.getString("event_id"))
        assertEquals(422, rejected.getInt("rejected_code"))
        assertEquals("shift not active", rejected.getString("rejected_message"))

        // A plain sync waits and keeps a waiting run; an immediate one replaces it.
        val workManager = WorkManager.getInstance(context)
        // The first plain request creates the unique sync work with an initial delay.
        GeofenceRepository.scheduleSync(context)
        val first = workManager.getWorkInfosForUniqueWork("daldazo_geofence_sync").get().single()
        assertTrue(first.initialDelayMillis > 0)
        // A second plain request keeps the existing waiting run: the id is unchanged.
        GeofenceRepository.scheduleSync(context)
        assertEquals(first.id, workManager.getWorkInfosForUniqueWork("daldazo_geofence_sync").get().single().id)
        // An immediate request replaces the waiting run. The ENQUEUED filter below picks out the
        // new run from whatever else the unique name lists.
        GeofenceRepository.scheduleSync(context, immediate = true)
        val waiting = workManager.getWorkInfosForUniqueWork("daldazo_geofence_sync").get()
            .single { it.state == WorkInfo.State.ENQUEUED }
        assertTrue(waiting.id != first.id && waiting.initialDelayMillis == 0L)
        // The immediate run still waits for a connected network.
        assertEquals(NetworkType.CONNECTED, waiting.constraints.requiredNetworkType)
    }

    @Test
    fun pingQueueKeepsPingsUntilAcknowledgedOrRejected() {
        // No settings are written for this test: the ping queue is exercised without any
        // assignments or policy.
        fun ping(lat: Double) = GeofenceRepository.enqueueLocationPing(
            context,
            Location("fused").apply { latitude = lat; longitude = 77.59; time = ist(9 * 60) },
            provider = "ANDROID_ATTENDANCE_WINDOW_OPEN",
        )
        ping(12.97)
        ping(12.98)
        val pings = GeofenceRepository.pendingLocationPings(context)
        assertEquals(listOf(12.97, 12.98), pings.map { (it["latitude"] as Number).toDouble() })
        // Location.time of 09:00 IST becomes 03:30 UTC in recorded_at, so the ping carries the fix
        // time and not the time it was queued.
        assertEquals("2024-10-04T03:30:00.000Z", pings[0]["recorded_at"])
        assertEquals("ANDROID_ATTENDANCE_WINDOW_OPEN", pings[0]["provider"])
        // Acknowledging by ping_id removes only that ping and leaves the other in place.
        GeofenceRepository.acknowledgeLocationPing(context, pings[0]["ping_id"] as String)
        assertEquals(listOf(pings[1]["ping_id"]), GeofenceRepository.pendingLocationPings(context).map { it["ping_id"] })
        // A rejection with a null message still removes the ping.
        GeofenceRepository.rejectLocationPing(context, pings[1]["ping_id"] as String, 400, null)
        assertTrue(GeofenceRepository.pendingLocationPings(context).isEmpty())
    }
}
