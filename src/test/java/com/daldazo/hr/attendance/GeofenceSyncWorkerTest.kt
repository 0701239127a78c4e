/*
 * Runs GeofenceSyncWorker's doWork on the test thread against an HrServer that keeps a request log
 * and a punch status, with the repository's queues and policy as input and output. Each test calls
 * start() first: it writes the roster file, starts the server with the given token expiry, resets
 * WorkManager and points the stored API base URL at the server. Tests then queue events or pings,
 * run sync with no flag, the status-refresh flag or the roster-refresh flag, and check both
 * server.takeLog() and the repository. stop() closes the server after every test.
 */
package com.daldazo.hr.attendance

import android.location.Location
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import hrserver.HrServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/** GeofenceSyncWorker's three modes against the HR server stand-in, through the repository's queues. */
@RunWith(RobolectricTestRunner::class)
class GeofenceSyncWorkerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val site = WorkAssignment(7, "HQ", 12.9716, 77.5946, 150.0)
    /**
     * Captured once per test instance. today is the IST calendar day of that instant, taken by
     * floor-dividing IST epoch minutes by 1440.
     */
    private val now = System.currentTimeMillis()
    private val today = AttendanceWindow.dateStringFor(Math.floorDiv(AttendanceWindow.istEpochMinutes(now), 1440L))
    private lateinit var server: HrServer

    private fun start(policy: String? = null, roster: String = "", tokenExpiresAt: Long = Long.MAX_VALUE) {
        val file = File.createTempFile("roster", ".txt").apply { writeText(roster); deleteOnExit() }
        // The server accepts access-1 until tokenExpiresAt and refresh-1 for renewal.
        // Long.MAX_VALUE keeps the first token valid throughout.
        server = HrServer(0, file.toPath(), "access-1", "refresh-1", tokenExpiresAt)
        Fixtures.initWorkManager(context)
        Fixtures.settings(context, listOf(site), policy, apiBaseUrl = server.url())
    }

    @After
    fun stop() = server.close()

    /**
     * With a flag, the input data holds that key set to true. Without one it is empty, which runs
     * the plain delivery pass.
     */
    private fun sync(flag: String? = null): Result =
        TestListenableWorkerBuilder.from(context, GeofenceSyncWorker::class.java)
            .setInputData(if (flag == null) workDataOf() else workDataOf(flag to true)).build().doWork()

    private fun queue(action: String, atMs: Long = now) = GeofenceRepository.enqueueVerifiedEvent(
        context, action, site, site.latitude, site.longitude, 8.0, 3.0, "TEST", atMs, null,
    )!!

    /**
     * takeLog drains the log, so each call sees only the requests made since the previous call.
     */
    private fun received(route: String) = server.takeLog().filter { it.contains(route) }

    @Test
    fun postsQueuedPunchAndPingAndSkipsWhatTheServerAlreadyHolds() {
        start()
        // 13 hours old, this OUT must be dropped without a request. The single punch POST below is
        // the IN.
        queue("OUT", now - 13 * 3_600_000L) // stale: dropped unsent
        queue("IN")
        GeofenceRepository.enqueueLocationPing(
            context, Location("gps").apply { latitude = 12.97; longitude = 77.59; time = now }, "TEST",
        )
        assertEquals(Result.success(), sync())
        val log = server.takeLog()
        assertEquals(1, log.count { it.startsWith("POST /attendances/punch {") })
        // The log's last entry is the ping's answer, so the ping is sent after the punch.
        assertTrue(log.any { it.endsWith("200 Punched IN") } && log.last().endsWith("200 Location recorded"))
        assertTrue(server.status().contains("\"current_status\":\"IN\""))
        assertTrue(GeofenceRepository.isPunchedInPerWindowPolicy(context))

        // The server already reports IN, so this IN is removed from the queue without a POST.
        queue("IN", now + 1) // already reflected by the server: acknowledged, not posted
        assertEquals(Result.success(), sync())
        assertEquals(emptyList<String>(), received("/attendances/punch"))
        assertTrue(GeofenceRepository.pendingEvents(context).isEmpty())
    }

    @Test
    fun expiredTokenIsRefreshedOnceAndTheNewOneUsed() {
        start(tokenExpiresAt = 0L)
        queue("IN")
        assertEquals(Result.success(), sync())
        // The codes are, in order, the one 401, the refresh and two more successes. A single 401
        // shows the refresh happened once and the new token was accepted.
        assertEquals(listOf("401", "200", "200", "200"), server.takeLog().map { it.substringAfter("-> ").take(3) })
        assertEquals("token-2", GeofenceRepository.accessToken(context))
    }

    @Test
    fun duplicateAnswerCountsAsDelivered() {
        start()
        val id = queue("IN")
        // The IN reached the server before (its answer was lost), and an OUT was punched since.
        post("""{"type":"IN","event_id":"$id"}""")
        post("""{"type":"OUT","event_id":"manual"}""")
        // Clears the log of the two direct posts so that received() sees only the worker's
        // requests.
        server.takeLog()
        assertEquals(Result.success(), sync())
        // The server's OUT means the IN is not skipped as already reflected. It is posted, gets
        // 409, and is still removed from the queue.
        assertTrue(received("/attendances/punch").single().endsWith("409 Duplicate event $id"))
        assertTrue(GeofenceRepository.pendingEvents(context).isEmpty())
    }

    @Test
    fun statusRefreshPutsTheServerStateInThePolicy() {
        start(policy = """{"isPunchedIn":true}""")
        assertEquals(Result.success(), sync(GeofenceSyncWorker.KEY_STATUS_REFRESH))
        assertFalse(GeofenceRepository.isPunchedInPerWindowPolicy(context))
        // The server holds no punch for this user, so the refresh flips isPunchedIn off and dates
        // the punch-out.
        assertNotNull(GeofenceRepository.attendanceWindowPolicy(context)!!.lastPunchOutAbs)
    }

    @Test
    fun rosterRefreshMergesTheRosterAndOpensTheWindow() {
        start(
            policy = """{"shiftDays":{"$today":null},"fallbackStartMinutes":0,"fallbackEndMinutes":1,"leadMinutes":0,"trailMinutes":0}""",
            roster = "$today 00:00 00:00\n",
        )
        assertFalse(GeofenceRepository.isWithinAttendanceWindow(context))
        assertEquals(Result.success(), sync(GeofenceSyncWorker.KEY_ROSTER_REFRESH))
        val day = AttendanceWindow.epochDayFor(today)
        assertEquals(ShiftDay(0, 0), GeofenceRepository.attendanceWindowPolicy(context)!!.shiftDays[day])
        // The merged roster day 00:00 to 00:00 replaces the off day, and the refresh leaves the
        // gate open.
        assertEquals(true, GeofenceRepository.windowGateState(context))
        assertEquals(
            listOf("GET /employee-profile/shift-rotation/upcoming", "GET /attendances/status"),
            server.takeLog().map { it.substringBefore("?").substringBefore(" ->") }.take(2),
        )
    }

    /**
     * Sends a punch as another client with the initial token, which sets the server's state
     * without going through the worker. It returns the HTTP status code.
     */
    private fun post(body: String) = (URL("${server.url()}/attendances/punch").openConnection() as HttpURLConnection).run {
        doOutput = true
        setRequestProperty("Authorization", "Bearer access-1")
        outputStream.use { it.write(body.toByteArray()) }
        responseCode
    }
}
