// The start command: stands in for the phone that starts the app. Robolectric is the host; this
// plays a device script against it (see the README and workday.script beside this file).
package launcher

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.SystemClock
import androidx.work.Clock
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.WorkManagerTestInitHelper
import com.daldazo.hr.DaldazoMainActivity
import com.daldazo.hr.attendance.GeofenceRepository
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.DetectedActivity
import hrserver.HrServer
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowSystem
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.io.PrintStream
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs the app the way a phone would, under Robolectric, and plays the device script named by
 * -Dscript=FILE, one step a line ('#' starts a comment):
 *   set KEY VALUE        a setting the Flutter side writes: FlutterSharedPreferences "flutter.KEY";
 *                        true/false are stored as Boolean, anything else as String, nothing removes it
 *   grant PERMISSION...  runtime permissions, named without "android.permission."
 *   launch               the user opens the app again from the launcher
 *   clock +N(s|m|h)      let time pass; "clock HH:mm" lets it pass to the next such time (IST)
 *   fix LAT LNG ACC [mock]  the device is now there: a fix now, then one a minute while time passes
 *                        and whenever a worker waits for one
 *   wifi [BSSID RSSI]... the Wi-Fi scan results seen from now on (none: empty)
 *   activity TYPE [exit] an activity transition (STILL, WALKING, RUNNING, ON_BICYCLE, IN_VEHICLE, ON_FOOT)
 *   boot | time-changed  BOOT_COMPLETED, or TIME_SET, broadcast to the app
 *   location off|on      the device's location switch, with the broadcasts Android sends; no fixes while off
 * Time is the device's own clock: it starts at the real time, and the app's packages are instrumented
 * so that System.currentTimeMillis() is it. Between steps due alarms, broadcasts, started services and
 * work run, and one line is printed per thing the app did. The HR server stand-in is started on a free
 * port with the roster file -Droster=FILE (none: an empty one) and the session token "access-1" (refresh
 * token "refresh-1"), which expires an hour after the start; the API-URL setting is filled in with its address.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.daldazo.hr", "hrserver"])
class DeviceLauncher {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val busy = AtomicInteger()
    private val workers = AtomicInteger()
    private val services = mutableMapOf<Class<*>, ServiceController<out Service>>()
    private var position: Location? = null
    private var scan = listOf<List<String>>()
    private var nextFixAt = Long.MAX_VALUE
    private lateinit var server: HrServer

    private fun now() = ShadowSystem.currentTimeMillis()

    private fun say(line: String) = println("[" + CLOCK.format(Instant.ofEpochMilli(now())) + "] " + line)

    /** An executor that counts what it is running, so the launcher knows when the app is quiet. */
    private fun counted(pool: ExecutorService, vararg counters: AtomicInteger) = java.util.concurrent.Executor { task ->
        counters.forEach { it.incrementAndGet() }
        pool.execute {
            try {
                task.run()
            } finally {
                counters.forEach { it.decrementAndGet() }
            }
        }
    }

    @Test
    fun start() {
        val script = File(System.getProperty("script") ?: error("name the device script: -Dscript=FILE"))
        // Robolectric reports every explicit broadcast it delivers on stderr; the launcher tells its own.
        System.setErr(object : PrintStream(System.err, true) {
            override fun format(format: String, vararg args: Any?): PrintStream =
                if (format.startsWith("Intent = ")) this else super.format(format, *args)
        })
        // The device clock starts at the real time; uptime and wall time are one timeline here.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        ShadowAlarmManager.setAutoSchedule(true)
        // In place of androidx.startup's WorkManagerInitializer: WorkManager on the device clock,
        // work off the main thread, run when due.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app,
            Configuration.Builder()
                .setClock(Clock { now() })
                .setExecutor(counted(Executors.newCachedThreadPool(), busy, workers))
                .setTaskExecutor(counted(Executors.newSingleThreadExecutor(), busy))
                .build(),
            WorkManagerTestInitHelper.ExecutorsMode.USE_TIME_BASED_SCHEDULING,
        )
        val roster = System.getProperty("roster")?.let(::File)
            ?: File.createTempFile("roster", ".txt").apply { deleteOnExit() }
        server = HrServer(0, roster.toPath(), "access-1", "refresh-1", now() + 3_600_000L)
        say("HR server stand-in at ${server.url()} (token access-1, roster ${roster.name})")
        flutter().edit().putString("flutter.api_base_url", server.url()).commit()
        launch()
        try {
            script.readLines().forEach { raw ->
                val line = raw.substringBefore('#').trim()
                if (line.isNotEmpty()) {
                    say("> $line")
                    step(line.split(Regex("\\s+")), line)
                    settle()
                }
            }
            say("server status: ${server.status()}")
        } finally {
            server.close()
        }
    }

    private fun flutter() = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    private fun launch() {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
        Robolectric.buildActivity(DaldazoMainActivity::class.java, intent).setup()
        settle()
    }

    private fun step(words: List<String>, line: String) {
        when (words[0]) {
            "set" -> {
                val key = "flutter." + words[1]
                val value = line.substringAfter(words[1]).trim()
                flutter().edit().apply {
                    when (value) {
                        "" -> remove(key)
                        "true", "false" -> putBoolean(key, value.toBoolean())
                        else -> putString(key, value)
                    }
                }.commit()
            }
            "grant" -> shadowOf(app).grantPermissions(*words.drop(1).map { "android.permission.$it" }.toTypedArray())
            "launch" -> launch()
            "clock" -> advanceTo(
                if (words[1].startsWith("+")) now() + parseDuration(words[1].drop(1))
                else nextTimeOfDay(LocalTime.parse(words[1])),
            )
            "fix" -> {
                position = Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = words[1].toDouble()
                    longitude = words[2].toDouble()
                    accuracy = words[3].toFloat()
                    isMock = words.getOrNull(4) == "mock"
                }
                reportPosition()
            }
            "wifi" -> {
                scan = words.drop(1).chunked(2)
                reportPosition()
            }
            "activity" -> {
                val type = DetectedActivity::class.java.getField(words[1]).getInt(null)
                val transition = if (words.getOrNull(2) == "exit") ActivityTransition.ACTIVITY_TRANSITION_EXIT
                else ActivityTransition.ACTIVITY_TRANSITION_ENTER
                say("activity transition delivered to ${ActivityRecognition.reportTransition(app, type, transition)} receiver(s)")
            }
            "boot" -> app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            "time-changed" -> app.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED))
            "location" -> {
                // The mode sends MODE_CHANGED, each provider switched with it PROVIDERS_CHANGED.
                val on = words[1] == "on"
                shadowOf(app.getSystemService(LocationManager::class.java)).apply {
                    setLocationEnabled(on)
                    setProviderEnabled(LocationManager.GPS_PROVIDER, on)
                    setProviderEnabled(LocationManager.NETWORK_PROVIDER, on)
                }
            }
            else -> error("unknown step: $line")
        }
    }

    private fun parseDuration(text: String): Long {
        val amount = text.dropLast(1).toLong()
        return when (text.last()) {
            's' -> amount * 1000
            'm' -> amount * 60_000
            'h' -> amount * 3_600_000
            else -> error("duration ends in s, m or h: $text")
        }
    }

    private fun nextTimeOfDay(time: LocalTime): Long {
        val today = Instant.ofEpochMilli(now()).atZone(IST).with(time)
        val at = if (today.toInstant().toEpochMilli() > now()) today else today.plusDays(1)
        return at.toInstant().toEpochMilli()
    }

    /**
     * What the device sees now: a fix of its position and a fresh Wi-Fi scan, stamped now. It looks
     * again a minute later.
     */
    private fun reportPosition() {
        nextFixAt = now() + 60_000L
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(scan.map { (bssid, rssi) ->
            ShadowScanResult.newInstance("office", bssid, "", rssi.toInt(), 2412)
                .apply { timestamp = SystemClock.elapsedRealtime() * 1000 }
        })
        val locationManager = app.getSystemService(LocationManager::class.java)!!
        if (!locationManager.isLocationEnabled) return
        val fix = Location(position ?: return).apply {
            time = now()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(locationManager).simulateLocation(fix)
    }

    /** Lets time pass to [target], stopping at every moment something is due. */
    private fun advanceTo(target: Long) {
        while (now() < target) {
            // The device clock is the main looper's: its next task is due at that uptime (0: none).
            val nextTask = looper.nextScheduledTaskTime.toMillis().takeIf { it > 0 } ?: Long.MAX_VALUE
            val next = minOf(target, nextFixAt, maxOf(nextTask, now()))
            if (next > now()) looper.idleFor(Duration.ofMillis(next - now())) else looper.idle()
            if (now() >= nextFixAt) reportPosition()
            settle()
        }
    }

    /**
     * Runs what is due now until the app is quiet. The clock moves only for a worker that waits for
     * a fix the device cannot give (no position yet).
     */
    private fun settle() {
        var quiet = 0
        var waitingSince = 0L
        while (quiet < 3) {
            looper.idle()
            // Checked before the queries below, which keep WorkManager's task thread busy a moment.
            val idle = busy.get() == 0 && looper.isIdle
            quiet = if (idle) quiet + 1 else 0
            startServices()
            meetConstraints()
            // A worker that waits is most likely waiting for a fix: the device answers with one or,
            // having no position, lets the request run into its timeout.
            if (workers.get() > 0) {
                if (waitingSince == 0L) waitingSince = System.nanoTime()
                else if (System.nanoTime() - waitingSince > if (position != null) 300_000_000L else 2_000_000_000L) {
                    if (position != null) reportPosition() else looper.idleFor(Duration.ofSeconds(10))
                    waitingSince = System.nanoTime()
                }
            } else {
                waitingSince = 0L
            }
            report()
            Thread.sleep(if (idle) 1 else 5)
        }
    }

    /** Services the app started or stopped, as the system would run them. */
    private fun startServices() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent = shadowApp.nextStartedService ?: break
            val type = Class.forName(intent.component!!.className)
            @Suppress("UNCHECKED_CAST")
            val controller = services.getOrPut(type) {
                say("service ${type.simpleName} created")
                Robolectric.buildService(type as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, 0)
        }
        while (true) {
            val intent = shadowApp.nextStoppedService ?: break
            services.remove(Class.forName(intent.component!!.className))?.destroy()
                ?.let { say("service ${it.get().javaClass.simpleName} stopped") }
        }
        services.entries.removeIf { (type, controller) ->
            shadowOf(controller.get()).isStoppedBySelf.also { stopped ->
                if (stopped) {
                    controller.destroy()
                    say("service ${type.simpleName} stopped itself")
                }
            }
        }
    }

    private val constraintsMet = mutableSetOf<Pair<UUID, Long>>()

    /**
     * The device is online with a charged battery: every constraint of enqueued work holds. The test
     * scheduler forgets this each time the work runs, so it is told again for each run: a retry or
     * the next period is due at another time.
     */
    private fun meetConstraints() {
        val driver = WorkManagerTestInitHelper.getTestDriver(app) ?: return
        for (info in WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()) {
            if (constraintsMet.add(info.id to info.nextScheduleTimeMillis)) driver.setAllConstraintsMet(info.id)
        }
    }

    // --- What the app did ----------------------------------------------------------------------

    private val seenRaw = mutableSetOf<String>()
    private var seenEvents = setOf<Any?>()
    private var seenPings = setOf<Any?>()
    private var presence: String? = null
    private var window: Boolean? = null
    private var punchedIn = false
    private var notifications = mapOf<String, String>()
    private val workStates = mutableMapOf<UUID, Pair<WorkInfo.State, Int>>()

    private fun report() {
        val raw = app.getSharedPreferences("daldazo_geofence_repository", Context.MODE_PRIVATE)
            .getString("raw_transitions_v1", null)?.let(::JSONArray) ?: JSONArray()
        for (i in 0 until raw.length()) {
            val item = raw.getJSONObject(i)
            if (seenRaw.add(item.toString())) {
                say("raw ${item.optString("type")}" + listOf("assignment_id", "source", "error_code")
                    .filter { item.has(it) }.joinToString("") { " $it=${item.get(it)}" })
            }
        }
        val events = GeofenceRepository.pendingEvents(app)
        events.filter { it["event_id"] !in seenEvents }.forEach {
            say("event queued: ${it["action"]} at site ${it["assignment_id"]} by ${it["trigger_source"]}, ${it["event_time_utc"]}")
        }
        seenEvents = events.map { it["event_id"] }.toSet()
        val pings = GeofenceRepository.pendingLocationPings(app)
        pings.filter { it["ping_id"] !in seenPings }.forEach {
            say("ping queued: ${it["latitude"]},${it["longitude"]} at ${it["recorded_at"]}")
        }
        seenPings = pings.map { it["ping_id"] }.toSet()
        GeofenceRepository.confirmedPresence(app).takeIf { it != presence }?.let { presence = it; say("presence: $it") }
        GeofenceRepository.windowGateState(app).takeIf { it != window }?.let {
            window = it
            say("attendance window " + if (it) "open" else "closed")
        }
        GeofenceRepository.isPunchedInPerWindowPolicy(app).takeIf { it != punchedIn }?.let {
            punchedIn = it
            say("policy: punched " + if (it) "in" else "out")
        }
        server.takeLog().forEach { say("server received: $it") }
        // A notification is told when it appears or its text changes, not when posted again as it was.
        val shown = app.getSystemService(NotificationManager::class.java)!!.activeNotifications.associate {
            "${it.tag}/${it.id}" to "${it.notification.extras.getCharSequence(Notification.EXTRA_TITLE)} - " +
                "${it.notification.extras.getCharSequence(Notification.EXTRA_TEXT)}"
        }
        shown.filter { (key, text) -> notifications[key] != text }.values.forEach { say("notification: $it") }
        notifications = shown
        for (info in WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(*WorkInfo.State.values())).get()) {
            val state = info.state to info.runAttemptCount
            if (workStates.put(info.id, state) == state) continue
            val name = info.tags.firstOrNull { it.contains('.') }?.substringAfterLast('.') ?: info.id.toString()
            when {
                info.state.isFinished -> say("work $name ${info.state}")
                info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0 -> say("work $name retry ${info.runAttemptCount}")
            }
        }
    }

    private companion object {
        val IST: ZoneId = ZoneId.of("Asia/Kolkata")
        val CLOCK: DateTimeFormatter = DateTimeFormatter.ofPattern("EEE HH:mm:ss").withZone(IST)
    }
}
