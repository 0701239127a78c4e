package com.daldazo.hr.attendance

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Settings written by the Flutter side (its shared-preferences file, keys prefixed "flutter."),
 * the punch state kept in its attendance-window policy, and the native side's own state: local
 * presence, the raw-transition log, and the punch-event and location-ping queues that
 * [GeofenceSyncWorker] drains.
 */
object GeofenceRepository {
    private const val FLUTTER_PREFS = "FlutterSharedPreferences"
    private const val ENABLED = "flutter.auto_attendance_enabled"
    private const val API_BASE_URL = "flutter.api_base_url"
    private const val ACCESS_TOKEN = "flutter.access_token"
    private const val REFRESH_TOKEN = "flutter.refresh_token"
    private const val ASSIGNMENTS = "flutter.auto_attendance_assignments"
    private const val POLICY = "flutter.attendance_window_policy"

    private const val PREFS = "daldazo_geofence_repository"
    private const val WINDOW_GATE = "window_gate_v1"
    private const val ENTERED_FENCES = "entered_fences_v1"
    private const val PRESENCE_TYPE = "presence_type_v1"
    private const val PRESENCE_SITE = "presence_site_v1"
    private const val PRESENCE_IN_AT = "presence_in_at_v1"
    private const val PRESENCE_OUT_AT = "presence_out_at_v1"
    private const val DEPARTURE_AT = "departure_at_v1"
    private const val RAW_TRANSITIONS = "raw_transitions_v1"
    private const val EVENTS = "events_v1"
    private const val PINGS = "pings_v1"
    private const val REJECTED = "rejected_v1"

    private const val MAX_RAW_TRANSITIONS = 200
    private const val MAX_REJECTED = 50

    /** An IN keeps auto-IN paused for as long as it is not stale (PresenceReconciliationPolicy's 6 h). */
    private const val AUTO_IN_WINDOW_MS = 6 * 60 * 60 * 1000L

    /** After an OUT or a departure auto-IN stays paused for the length of the exit watch it starts. */
    private const val AUTO_IN_GAP_MS = ExitMonitor.WATCH_WINDOW_MS

    /** A geofence-mismatch rejection is tried again no sooner than this. */
    private const val DEFER_MS = 5 * 60 * 1000L

    private const val SYNC_WORK = "daldazo_geofence_sync"
    private const val RECOVERY_REQUEST_CODE = 8098
    private const val SERVICE_STOP_REQUEST_CODE = 8099
    private const val RECOVERY_INTERVAL_MS = 15 * 60 * 1000L

    private val authRefreshLock = Any()

    private fun flutter(context: Context) =
        context.applicationContext.getSharedPreferences(FLUTTER_PREFS, Context.MODE_PRIVATE)

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** A blank string counts as not set. */
    private fun setting(context: Context, key: String): String? =
        flutter(context).getString(key, null)?.takeIf { it.isNotBlank() }

    // --- Settings ------------------------------------------------------------

    fun isMonitoringEnabled(context: Context): Boolean = flutter(context).getBoolean(ENABLED, false)

    /** Entries that do not parse are skipped. */
    fun assignments(context: Context): List<WorkAssignment> {
        val array = setting(context, ASSIGNMENTS)?.let { runCatching { JSONArray(it) }.getOrNull() }
            ?: return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            runCatching {
                val o = array.getJSONObject(index)
                WorkAssignment(
                    id = o.getInt("id"),
                    name = o.getString("name"),
                    latitude = o.getDouble("latitude"),
                    longitude = o.getDouble("longitude"),
                    radius = o.getDouble("radius"),
                )
            }.getOrNull()
        }
    }

    fun apiBaseUrl(context: Context): String? = setting(context, API_BASE_URL)

    fun accessToken(context: Context): String? = setting(context, ACCESS_TOKEN)

    fun refreshToken(context: Context): String? = setting(context, REFRESH_TOKEN)

    /** Written where the Flutter side keeps them, since it refreshes the same tokens. */
    fun updateTokens(context: Context, accessToken: String, refreshToken: String?) {
        flutter(context).edit()
            .putString(ACCESS_TOKEN, accessToken)
            .putString(REFRESH_TOKEN, refreshToken)
            .apply()
    }

    /** One token refresh at a time in this process; a later one starts from the token the earlier stored. */
    fun <T> trackAuthRefresh(block: () -> T): T = synchronized(authRefreshLock) { block() }

    fun attendanceWindowPolicy(context: Context): AttendanceWindowPolicy? =
        AttendanceWindow.parse(flutter(context).getString(POLICY, null))

    /** With no stored policy punching is not gated. */
    fun isWithinAttendanceWindow(context: Context, atMs: Long = System.currentTimeMillis()): Boolean {
        val policy = attendanceWindowPolicy(context) ?: return true
        return AttendanceWindow.isActive(policy, AttendanceWindow.istEpochMinutes(atMs))
    }

    fun windowGateState(context: Context): Boolean? =
        prefs(context).takeIf { it.contains(WINDOW_GATE) }?.getBoolean(WINDOW_GATE, false)

    fun setWindowGateState(context: Context, inside: Boolean?) {
        prefs(context).edit().apply {
            if (inside == null) remove(WINDOW_GATE) else putBoolean(WINDOW_GATE, inside)
        }.apply()
    }

    // --- Punch state in the policy ------------------------------------------

    /**
     * Applies [change] to the stored policy JSON (an empty one when none is stored or it does not
     * parse) and saves it only when the parsed policy differs; returns whether it did.
     */
    @Synchronized
    private fun updatePolicy(context: Context, change: JSONObject.() -> Unit): Boolean {
        val raw = flutter(context).getString(POLICY, null)
        val json = raw?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()
        val before = AttendanceWindow.parse(raw) ?: AttendanceWindowPolicy()
        json.change()
        if (AttendanceWindow.parse(json.toString()) == before) return false
        flutter(context).edit().putString(POLICY, json.toString()).apply()
        return true
    }

    /** Only the active rotation's dated shifts are merged; a day without a shift is stored as null. */
    fun mergeRotationRoster(context: Context, active: Boolean, roster: Map<String, ShiftDay?>) {
        if (!active) return
        updatePolicy(context) {
            val days = optJSONObject("shiftDays") ?: JSONObject().also { put("shiftDays", it) }
            roster.forEach { (date, shift) ->
                days.put(date, shift?.let { JSONObject().put("start", it.startMinutes).put("end", it.endMinutes) } ?: JSONObject.NULL)
            }
        }
    }

    fun isPunchedInPerWindowPolicy(context: Context): Boolean =
        attendanceWindowPolicy(context)?.isPunchedIn == true

    /**
     * The server's state; a punch-out first seen here is dated now, the only time known for it.
     */
    fun recordServerPunchState(context: Context, isIn: Boolean): Boolean =
        if (isIn || !isPunchedInPerWindowPolicy(context)) updatePolicy(context) { put("isPunchedIn", isIn) }
        else recordConfirmedPunch(context, "OUT", System.currentTimeMillis())

    /** A punch the server accepted; an OUT also sets the last punch-out (IST date and minute of day). */
    fun recordConfirmedPunch(context: Context, action: String, punchedAtMs: Long): Boolean =
        updatePolicy(context) {
            put("isPunchedIn", action == "IN")
            if (action == "OUT") {
                val minutes = AttendanceWindow.istEpochMinutes(punchedAtMs)
                put("lastPunchOutDate", AttendanceWindow.dateStringFor(Math.floorDiv(minutes, 1440L)))
                put("lastPunchOutMinutes", Math.floorMod(minutes, 1440L))
            }
        }

    // --- Local presence ------------------------------------------------------

    fun confirmedPresence(context: Context): String? = prefs(context).getString(PRESENCE_TYPE, null)

    /**
     * Promotes local presence to [state] ("IN"/"OUT") at [siteId] when
     * [PresenceReconciliationPolicy] calls for an event; true means one should be queued. An OUT
     * ends a local IN even when it is stale (no event then), so the exit is not confirmed again.
     */
    @Synchronized
    fun confirmVerifiedPresence(context: Context, state: String, siteId: Int, atMs: Long): Boolean {
        val p = prefs(context)
        val lastType = p.getString(PRESENCE_TYPE, null)
        val inAt = p.getLong(PRESENCE_IN_AT, 0L)
        if (state == "IN") {
            val create = PresenceReconciliationPolicy.shouldCreateInEvent(
                lastType, p.getInt(PRESENCE_SITE, -1), siteId, inAt, p.getLong(PRESENCE_OUT_AT, 0L), atMs,
            )
            if (create) {
                p.edit().putString(PRESENCE_TYPE, "IN").putInt(PRESENCE_SITE, siteId).putLong(PRESENCE_IN_AT, atMs).apply()
            }
            return create
        }
        if (lastType != "IN") return false
        p.edit().putString(PRESENCE_TYPE, "OUT").putLong(PRESENCE_OUT_AT, atMs).apply()
        return PresenceReconciliationPolicy.shouldCreateOutEvent(lastType, inAt, atMs)
    }

    /** The last OUT or departure, whichever is later, counts as the last OUT. */
    fun isAutoInSuppressed(context: Context): Boolean {
        val p = prefs(context)
        return PresenceReconciliationPolicy.isAutoInSuppressed(
            inAtMs = p.getLong(PRESENCE_IN_AT, 0L),
            lastOutAtMs = maxOf(p.getLong(PRESENCE_OUT_AT, 0L), p.getLong(DEPARTURE_AT, 0L)),
            nowMs = System.currentTimeMillis(),
            gapMs = AUTO_IN_GAP_MS,
            windowMs = AUTO_IN_WINDOW_MS,
        )
    }

    private fun enteredFences(context: Context): Set<String> =
        prefs(context).getStringSet(ENTERED_FENCES, null).orEmpty()

    @Synchronized
    fun markFenceEntered(context: Context, assignmentId: Int) {
        prefs(context).edit().putStringSet(ENTERED_FENCES, enteredFences(context) + assignmentId.toString()).apply()
    }

    /** True when no fence is left entered. */
    @Synchronized
    fun markFenceExited(context: Context, assignmentId: Int): Boolean {
        val remaining = enteredFences(context) - assignmentId.toString()
        prefs(context).edit().putStringSet(ENTERED_FENCES, remaining).apply()
        return remaining.isEmpty()
    }

    fun markDeparture(context: Context, atMs: Long) {
        prefs(context).edit().putLong(DEPARTURE_AT, atMs).apply()
    }

    fun resetPresenceState(context: Context) {
        prefs(context).edit()
            .remove(ENTERED_FENCES).remove(PRESENCE_TYPE).remove(PRESENCE_SITE)
            .remove(PRESENCE_IN_AT).remove(PRESENCE_OUT_AT).remove(DEPARTURE_AT)
            .apply()
    }

    // --- Stored JSON lists ---------------------------------------------------

    private fun list(context: Context, key: String): MutableList<JSONObject> {
        val array = prefs(context).getString(key, null)?.let { runCatching { JSONArray(it) }.getOrNull() }
            ?: return mutableListOf()
        return (0 until array.length()).mapNotNullTo(mutableListOf()) { array.optJSONObject(it) }
    }

    /** Read-modify-write of one list, serialised so concurrent workers cannot lose entries. */
    @Synchronized
    private fun <T> editList(context: Context, key: String, max: Int = Int.MAX_VALUE, block: (MutableList<JSONObject>) -> T): T {
        val items = list(context, key)
        val result = block(items)
        prefs(context).edit().putString(key, JSONArray(items.takeLast(max)).toString()).apply()
        return result
    }

    private fun JSONObject.toMap(): Map<String, Any?> =
        keys().asSequence().associateWith { opt(it).takeUnless { v -> v == JSONObject.NULL } }

    private fun removeById(context: Context, key: String, idKey: String, id: String): JSONObject? =
        editList(context, key) { items ->
            items.firstOrNull { it.optString(idKey) == id }?.also { items.remove(it) }
        }

    private fun keepRejected(context: Context, item: JSONObject?, code: Int, message: String?) {
        item ?: return
        editList(context, REJECTED, MAX_REJECTED) {
            it += item.put("rejected_code", code).put("rejected_message", message)
                .put("rejected_at_ms", System.currentTimeMillis())
        }
    }

    private fun isoUtc(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date(ms))

    // --- Raw-transition log --------------------------------------------------

    fun recordRawTransition(
        context: Context,
        type: String,
        assignmentId: Int? = null,
        source: String? = null,
        atMs: Long = System.currentTimeMillis(),
        errorCode: String? = null,
    ) {
        editList(context, RAW_TRANSITIONS, MAX_RAW_TRANSITIONS) {
            it += JSONObject().put("type", type).put("assignment_id", assignmentId).put("source", source)
                .put("at_ms", atMs).put("error_code", errorCode)
        }
    }

    /** Time of the newest record of [type] for [assignmentId], 0 when there is none. */
    fun latestRawTransitionAt(context: Context, type: String, assignmentId: Int?): Long =
        list(context, RAW_TRANSITIONS).lastOrNull {
            it.optString("type") == type && it.opt("assignment_id") == assignmentId
        }?.optLong("at_ms") ?: 0L

    // --- Punch-event queue ---------------------------------------------------

    /** The new event's id, or null when the same punch is already pending. */
    fun enqueueVerifiedEvent(
        context: Context,
        state: String,
        assignment: WorkAssignment,
        latitude: Double,
        longitude: Double,
        accuracy: Double,
        distanceMeters: Double,
        evidenceType: String,
        atMs: Long,
        evidence: JSONObject?,
    ): String? = editList(context, EVENTS) { events ->
        val duplicate = events.any {
            it.optString("action") == state && it.optInt("assignment_id") == assignment.id &&
                it.optLong("created_at_ms") == atMs
        }
        if (duplicate) return@editList null
        val eventId = UUID.randomUUID().toString()
        events += JSONObject()
            .put("event_id", eventId)
            .put("action", state)
            .put("assignment_id", assignment.id)
            .put("latitude", latitude)
            .put("longitude", longitude)
            .put("accuracy", accuracy)
            .put("distance_from_center_meters", distanceMeters)
            .put("trigger_source", evidenceType)
            .put("event_time_utc", isoUtc(atMs))
            .put("created_at_ms", atMs)
            .put("queued_at_ms", System.currentTimeMillis())
            .put("presence_evidence", evidence)
        eventId
    }

    /** Events neither acknowledged nor rejected, in queue order. */
    fun pendingEvents(context: Context): List<Map<String, Any?>> = list(context, EVENTS).map { it.toMap() }

    /** False while a deferred event waits for its next attempt. */
    fun isEventReadyForSync(event: Map<String, Any?>): Boolean =
        ((event["next_attempt_at_ms"] as? Number)?.toLong() ?: 0L) <= System.currentTimeMillis()

    fun geofenceMismatchRetryCount(event: Map<String, Any?>): Int =
        (event["geofence_mismatch_retries"] as? Number)?.toInt() ?: 0

    fun acknowledge(context: Context, eventId: String) {
        removeById(context, EVENTS, "event_id", eventId)
    }

    /** Dropped from the queue and kept, with [code] and [message], among the rejected. */
    fun reject(context: Context, eventId: String, code: Int, message: String?) {
        keepRejected(context, removeById(context, EVENTS, "event_id", eventId), code, message)
    }

    /** Counts a geofence-mismatch retry and holds the event back for [DEFER_MS]. */
    fun defer(context: Context, eventId: String, code: Int, message: String?) {
        editList(context, EVENTS) { events ->
            events.firstOrNull { it.optString("event_id") == eventId }?.apply {
                put("geofence_mismatch_retries", optInt("geofence_mismatch_retries") + 1)
                put("next_attempt_at_ms", System.currentTimeMillis() + DEFER_MS)
                put("last_error_code", code)
                put("last_error_message", message)
            }
        }
    }

    // --- Location-ping queue -------------------------------------------------

    fun enqueueLocationPing(context: Context, location: Location, provider: String) {
        editList(context, PINGS) {
            it += JSONObject()
                .put("ping_id", UUID.randomUUID().toString())
                .put("latitude", location.latitude)
                .put("longitude", location.longitude)
                .put("recorded_at", isoUtc(location.time))
                .put("provider", provider)
        }
    }

    fun pendingLocationPings(context: Context): List<Map<String, Any?>> = list(context, PINGS).map { it.toMap() }

    fun acknowledgeLocationPing(context: Context, pingId: String) {
        removeById(context, PINGS, "ping_id", pingId)
    }

    fun rejectLocationPing(context: Context, pingId: String, code: Int, message: String?) {
        keepRejected(context, removeById(context, PINGS, "ping_id", pingId), code, message)
    }

    // --- Scheduling ----------------------------------------------------------

    /**
     * Unique sync of the queued punches and pings (no input flags) once a network is connected.
     * [immediate] replaces a waiting run and starts without delay; otherwise a waiting run is kept.
     */
    fun scheduleSync(context: Context, immediate: Boolean = false) {
        val request = OneTimeWorkRequest.Builder(GeofenceSyncWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .setInitialDelay(if (immediate) 0L else 30L, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            SYNC_WORK,
            if (immediate) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            request,
        )
    }

    /** Monitoring on, inside the window, and on site, punched in or watching for an exit. */
    fun shouldLocationServiceBeRunning(context: Context): Boolean =
        isMonitoringEnabled(context) && isWithinAttendanceWindow(context) &&
            (enteredFences(context).isNotEmpty() || confirmedPresence(context) == "IN" ||
                isPunchedInPerWindowPolicy(context) || ExitMonitor.isWatching(context))

    /** Next link of the recovery chain: [ServiceRecoveryReceiver] in 15 minutes. */
    fun scheduleServiceRecovery(context: Context) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return
        val pendingIntent = PendingIntent.getBroadcast(
            appContext,
            RECOVERY_REQUEST_CODE,
            Intent(appContext, ServiceRecoveryReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis() + RECOVERY_INTERVAL_MS,
            pendingIntent,
        )
    }

    /** Asks [AttendanceLocationService] after [delayMs] to stop unless it should still be running. */
    fun scheduleLocationServiceStop(context: Context, delayMs: Long) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager? ?: return
        val pendingIntent = PendingIntent.getService(
            appContext,
            SERVICE_STOP_REQUEST_CODE,
            Intent(appContext, AttendanceLocationService::class.java)
                .setAction(AttendanceLocationService.ACTION_STOP_IF_IDLE),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pendingIntent)
    }
}
