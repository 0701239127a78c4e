/*
 * Runs as a WorkManager worker that, depending on input flags, uploads queued attendance punch
 * events and location pings, re-reads the server's punch state, or refreshes the upcoming shift
 * roster. Each path reads the API base URL and access token from GeofenceRepository and calls the
 * backend through the shared request helper. On a 401 it refreshes the token once and repeats the
 * call. Outcomes are written back to GeofenceRepository as acknowledgements, deferrals,
 * rejections, merged rosters or server punch state, and punch-state changes reapply
 * AttendanceWindowScheduler. Timeouts, rate limits, 5xx replies and network errors end in
 * Result.retry, so WorkManager runs the worker again.
 */
package com.daldazo.hr.attendance

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class GeofenceSyncWorker(
    appContext: Context,
    workerParams: WorkerParameters,
) : Worker(appContext, workerParams) {

    /**
     * Chooses one job per run. The roster flag is checked first, so input with both flags set only
     * refreshes the roster, and input with neither flag uploads pending punches and pings.
     */
    override fun doWork(): Result {
        return when {
            inputData.getBoolean(KEY_ROSTER_REFRESH, false) -> refreshRoster()
            inputData.getBoolean(KEY_STATUS_REFRESH, false) -> refreshPunchState()
            else -> syncPendingPunches()
        }
    }

    /**
     * Uploads events before pings, sharing one token variable, so a token refreshed for one item
     * is reused by every later item. Returning from inside either loop ends the whole run with
     * retry, leaving the remaining items pending for the next run.
     */
    private fun syncPendingPunches(): Result {
        val pings = GeofenceRepository.pendingLocationPings(applicationContext)
        val events = GeofenceRepository.pendingEvents(applicationContext)
            .filter { GeofenceRepository.isEventReadyForSync(it) }
        if (pings.isEmpty() && events.isEmpty()) return Result.success()
        // Nothing can be sent without a base URL or token. When events are waiting, the first one
        // is used for a sync-pending notice before retrying.
        val apiBaseUrl = GeofenceRepository.apiBaseUrl(applicationContext) ?: run {
            events.firstOrNull()?.let { return retryWithNotice(it) }
            return Result.retry()
        }
        var token = GeofenceRepository.accessToken(applicationContext) ?: run {
            events.firstOrNull()?.let { return retryWithNotice(it) }
            return Result.retry()
        }

        events.forEach { event ->
            val eventId = event["event_id"]?.toString() ?: return@forEach
            val createdAt = (event["created_at_ms"] as? Number)?.toLong() ?: 0L
            val currentTime = System.currentTimeMillis()
            // The notification age uses the queue time and falls back to the creation time. When
            // both are missing (0), the event counts as recent and notifications are shown.
            val queuedAt = (event["queued_at_ms"] as? Number)?.toLong() ?: createdAt
            // Notifications are shown only for events queued within the last 30 minutes.
            val surfaceFailures = queuedAt <= 0L || currentTime - queuedAt <= 1_800_000L
            // An event created more than MAX_EVENT_AGE_MS ago is rejected locally with code 0 and
            // never sent; for example, one created 13 hours ago is discarded. A createdAt of 0
            // skips this check.
            if (createdAt > 0L && currentTime - createdAt > MAX_EVENT_AGE_MS) {
                GeofenceRepository.reject(applicationContext, eventId, 0, "stale_discarded")
                return@forEach
            }
            // Any action other than the exact, case-sensitive string IN is treated as a punch out.
            val action = event["action"]?.toString() == "IN"
            // The server state is read before each post, so an event whose wanted state already
            // holds is acknowledged without posting. When the state cannot be parsed (null), it
            // never equals action and the punch is posted.
            var status = getAttendanceStatus(apiBaseUrl, token)
            if (status.code == 401) {
                token = refreshAccessToken(apiBaseUrl) ?: return retryWithNotice(event)
                status = getAttendanceStatus(apiBaseUrl, token)
            }
            // Only 408, 429 and 5xx replies stop the run here; request reports network errors as
            // 503. Other status codes continue to the state comparison.
            if (status.code == 408 || status.code == 429 || status.code >= 500) return retryWithNotice(event)
            val serverIsIn = currentAttendanceState(status.body)
            // A parsed server state is stored even when the event is posted afterwards.
            serverIsIn?.let(::applyServerPunchState)
            if (serverIsIn == action) {
                GeofenceRepository.acknowledge(applicationContext, eventId)
                return@forEach
            }
            var result = postPunch(apiBaseUrl, token, event)
            if (result.code == 401) {
                token = refreshAccessToken(apiBaseUrl) ?: return retryWithNotice(event)
                result = postPunch(apiBaseUrl, token, event)
            }
            when {
                // Accepted needs both a 2xx code and a body that does not report success as false.
                // A 200 whose body says success false falls through to the later branches.
                result.code in 200..299 && result.accepted -> {
                    GeofenceRepository.acknowledge(applicationContext, eventId)
                    applyConfirmedPunch(event, createdAt)
                    if (surfaceFailures) {
                        AttendanceNotificationHelper.showPunchSuccess(applicationContext, action, eventId)
                    }
                }
                // A 409 whose body mentions a duplicate, already processed or already punched case
                // is handled exactly like an accepted punch.
                result.code == 409 && result.indicatesDuplicate -> {
                    GeofenceRepository.acknowledge(applicationContext, eventId)
                    applyConfirmedPunch(event, createdAt)
                    if (surfaceFailures) {
                        AttendanceNotificationHelper.showPunchSuccess(applicationContext, action, eventId)
                    }
                }
                // Reached only when the post still returns 401 after the token refresh.
                result.code == 401 -> return retryWithNotice(event)
                result.code == 408 || result.code == 429 || result.code >= 500 -> return retryWithNotice(event)
                // A geofence rejection is deferred while the event's mismatch retry count is 0, 1
                // or 2. At a count of 3 or more, the next branch rejects it for good.
                result.indicatesServerGeofenceMismatch &&
                    GeofenceRepository.geofenceMismatchRetryCount(event) < 3 -> {
                    GeofenceRepository.defer(applicationContext, eventId, result.code, result.safeMessage)
                    if (surfaceFailures) AttendanceNotificationHelper.showSyncPending(applicationContext, action, eventId)
                }
                result.indicatesServerGeofenceMismatch -> {
                    GeofenceRepository.reject(applicationContext, eventId, result.code, result.safeMessage)
                    if (surfaceFailures) {
                        AttendanceNotificationHelper.showSyncFailure(applicationContext, action, eventId)
                    }
                }
                else -> {
                    GeofenceRepository.reject(applicationContext, eventId, result.code, result.safeMessage)
                    // Rejections whose body mentions shift, timing, schedule, window or similar
                    // words are recorded without a failure notification.
                    if (!result.indicatesShiftOrTimingError && surfaceFailures) {
                        AttendanceNotificationHelper.showSyncFailure(applicationContext, action, eventId)
                    }
                }
            }
        }

        // Pings are reached only when every event in this run was handled without an early return.
        // A 401 that survives the refresh, a timeout, a rate limit or a 5xx reply ends the run
        // with retry.
        pings.forEach { ping ->
            val pingId = ping["ping_id"]?.toString() ?: return@forEach
            var result = postLocationPing(apiBaseUrl, token, ping)
            if (result.code == 401) {
                token = refreshAccessToken(apiBaseUrl) ?: return Result.retry()
                result = postLocationPing(apiBaseUrl, token, ping)
            }
            when {
                result.code in 200..299 && result.accepted ->
                    GeofenceRepository.acknowledgeLocationPing(applicationContext, pingId)
                result.code == 409 && result.indicatesDuplicate ->
                    GeofenceRepository.acknowledgeLocationPing(applicationContext, pingId)
                result.code == 401 || result.code == 408 || result.code == 429 || result.code >= 500 ->
                    return Result.retry()
                else ->
                    GeofenceRepository.rejectLocationPing(
                        applicationContext,
                        pingId,
                        result.code,
                        result.safeMessage,
                    )
            }
        }

        // Success is returned only when no pings remain and no pending event is ready for sync;
        // otherwise the run asks to be retried.
        return if (GeofenceRepository.pendingLocationPings(applicationContext).isEmpty()) {
            val remainingEvents = GeofenceRepository.pendingEvents(applicationContext)
            if (remainingEvents.any { GeofenceRepository.isEventReadyForSync(it) }) Result.retry()
            else Result.success()
        } else {
            Result.retry()
        }
    }

    /**
     * Unlike the roster job, missing configuration here returns retry rather than success. The
     * state is stored only when the status body parses, and any other non-transient code still
     * ends in success.
     */
    private fun refreshPunchState(): Result {
        val apiBaseUrl = GeofenceRepository.apiBaseUrl(applicationContext) ?: return Result.retry()
        var token = GeofenceRepository.accessToken(applicationContext) ?: return Result.retry()
        var status = getAttendanceStatus(apiBaseUrl, token)
        if (status.code == 401) {
            token = refreshAccessToken(apiBaseUrl) ?: return Result.retry()
            status = getAttendanceStatus(apiBaseUrl, token)
        }
        if (status.code == 401 || status.code == 408 || status.code == 429 || status.code >= 500) return Result.retry()
        currentAttendanceState(status.body)?.let(::applyServerPunchState)
        return Result.success()
    }

    private fun refreshRoster(): Result {
        // Monitoring turned off, or a missing base URL or token, ends the job as success, so no
        // retry is scheduled.
        if (!GeofenceRepository.isMonitoringEnabled(applicationContext)) return Result.success()
        val apiBaseUrl = GeofenceRepository.apiBaseUrl(applicationContext) ?: return Result.success()
        var token = GeofenceRepository.accessToken(applicationContext) ?: return Result.success()
        // The query sends days=14, taken from ROSTER_DAYS.
        val rosterUrl = "$apiBaseUrl/employee-profile/shift-rotation/upcoming?days=$ROSTER_DAYS"
        var result = request(rosterUrl, token, method = "GET")
        if (result.code == 401) {
            token = refreshAccessToken(apiBaseUrl) ?: return Result.retry()
            result = request(rosterUrl, token, method = "GET")
        }
        if (result.code == 408 || result.code == 429 || result.code >= 500) return Result.retry()
        // A non-transient error such as 404 skips the merge but still goes on to refresh status,
        // windows and registration below.
        if (result.code in 200..299) {
            parseRoster(result.body)?.let { (active, roster) ->
                GeofenceRepository.mergeRotationRoster(applicationContext, active, roster)
            }
        }
        val currentState = getAttendanceStatus(apiBaseUrl, token)
        if (currentState.code in 200..299) {
            currentAttendanceState(currentState.body)?.let(::applyServerPunchState)
        }
        // Windows and registration are reapplied on every run that gets this far, whether or not
        // the roster changed.
        AttendanceWindowScheduler.apply(applicationContext)
        AutoAttendanceMaintenance.reRegisterIfNeeded(applicationContext, true)
        return Result.success()
    }

    private fun postPunch(
        apiBaseUrl: String,
        token: String,
        event: Map<String, Any?>,
    ): HttpResult {
        // A blank or missing punch_method becomes GEO-FENCE, a blank comment is left out, and a
        // missing action defaults to IN.
        val punchMethod = event["punch_method"]?.toString()?.trim().orEmpty().ifEmpty { "GEO-FENCE" }
        val comment = event["comment"]?.toString()?.trim().orEmpty().takeIf { it.isNotEmpty() }
        val punchType = event["action"]?.toString() ?: "IN"
        val body = JSONObject()
            .put("type", punchType)
            .put("punch_method", punchMethod)
            .put("latlong", "${event["latitude"]},${event["longitude"]}")
            .put("event_id", event["event_id"])
            .put("event_time_utc", normalizedIndiaTimestamp(event["event_time_utc"]))
            .put("trigger_source", event["trigger_source"])
            .put("accuracy_meters", event["accuracy"])
            .put("assignment_id", event["assignment_id"])
            .put("work_location_id", event["assignment_id"])
            .put("location_id", event["assignment_id"])
            .put("work_location", event["assignment_id"])
            .put("distance_from_center_meters", event["distance_from_center_meters"])
        if (comment != null) body.put("comment", comment)
        // presence_evidence is attached only when it is stored as a JSONObject or as a string that
        // parses into one.
        presenceEvidence(event["presence_evidence"])?.let { body.put("presence_evidence", it) }
        return request(
            "$apiBaseUrl/attendances/punch",
            token,
            body = body,
        )
    }

    private fun presenceEvidence(value: Any?): JSONObject? = when (value) {
        is JSONObject -> value
        is String -> parseObject(value)
        else -> null
    }

    private fun postLocationPing(
        apiBaseUrl: String,
        token: String,
        ping: Map<String, Any?>,
    ): HttpResult {
        val body = JSONObject()
            .put("latitude", ping["latitude"])
            .put("longitude", ping["longitude"])
            .put("recorded_at", normalizedIndiaTimestamp(ping["recorded_at"]))
        return request(
            "$apiBaseUrl/user-location-activity",
            token,
            body = body,
        )
    }

    private fun getAttendanceStatus(apiBaseUrl: String, token: String): HttpResult =
        request(
            "$apiBaseUrl/attendances/status",
            token,
            method = "GET",
        )

    /**
     * Runs the refresh through GeofenceRepository.trackAuthRefresh and returns the new access
     * token, or null when none could be obtained.
     */
    private fun refreshAccessToken(apiBaseUrl: String): String? =
        GeofenceRepository.trackAuthRefresh {
            performAccessTokenRefresh(apiBaseUrl)
        }

    /**
     * Sends the current access token as the bearer and the stored refresh token in
     * X-Refresh-Token, with an empty JSON body. On an accepted reply that carries an access token,
     * both tokens are stored, and the old refresh token is kept when the reply has none.
     */
    private fun performAccessTokenRefresh(apiBaseUrl: String): String? {
        val accessToken = GeofenceRepository.accessToken(applicationContext) ?: return null
        val refreshToken = GeofenceRepository.refreshToken(applicationContext)
        val response = request(
            url = "$apiBaseUrl/auth/refresh",
            token = accessToken,
            body = JSONObject(),
            refreshToken = refreshToken,
        )
        if (response.code in 200..299 && response.accepted) {
            val newToken = response.body?.let(::extractAccessToken)
            if (newToken != null) {
                GeofenceRepository.updateTokens(
                    applicationContext,
                    newToken,
                    response.body?.let(::extractRefreshToken) ?: refreshToken,
                )
                return newToken
            }
        }
        // When the refresh fails, a stored token that differs from the one just sent is returned
        // instead. If the stored token is the same or missing, the result is null.
        return replacementWrittenByAnotherClient(accessToken)
    }

    private fun replacementWrittenByAnotherClient(rejectedToken: String?): String? {
        val storedToken = GeofenceRepository.accessToken(applicationContext)
        return if (storedToken != null && rejectedToken != null && storedToken != rejectedToken) {
            storedToken
        } else {
            null
        }
    }

    private fun request(
        url: String,
        token: String,
        body: JSONObject? = null,
        refreshToken: String? = null,
        method: String = "POST",
    ): HttpResult {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = method
            connection.connectTimeout = 20_000
            connection.readTimeout = 20_000
            // Output is enabled only when there is a body, so GET calls send none.
            connection.doOutput = body != null
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")
            refreshToken?.let { connection.setRequestProperty("X-Refresh-Token", it) }
            if (body != null) {
                connection.outputStream.use { stream ->
                    stream.write(body.toString().toByteArray(Charsets.UTF_8))
                }
            }
            val code = connection.responseCode
            val success = code in 200..299
            // Non-2xx replies are read from errorStream, which can be null. In that case the body
            // is null and accepted equals the HTTP success flag.
            val response = (if (success) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
            val accepted = if (response.isNullOrBlank()) {
                success
            } else {
                // A JSON success field overrides the status, so a 200 with success false gives
                // accepted false. Bodies that are not JSON objects fall back to the status.
                runCatching { JSONObject(response).optBoolean("success", success) }
                    .getOrDefault(success)
            }
            HttpResult(code, accepted, response)
        } catch (_: IOException) {
            HttpResult(503, false, null)
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Shows a notice only when the event was created within 30 minutes or has no creation time,
     * then asks WorkManager to retry. An event without an id uses pending as the notification id.
     */
    private fun retryWithNotice(event: Map<String, Any?>): Result {
        val eventId = event["event_id"]?.toString() ?: "pending"
        val createdAt = (event["created_at_ms"] as? Number)?.toLong() ?: 0L
        if (createdAt <= 0L || System.currentTimeMillis() - createdAt <= 1_800_000L) {
            val action = event["action"]?.toString()
            AttendanceNotificationHelper.showSyncPending(applicationContext, action == "IN", eventId)
        }
        return Result.retry()
    }

    private fun parseObject(body: String): JSONObject? = runCatching { JSONObject(body) }.getOrNull()

    /**
     * Accepts ISO-8601 text with an offset, with or without milliseconds, and rewrites it in
     * Asia/Kolkata time with milliseconds; for example, 10:00:00Z becomes 15:30:00.000+05:30.
     * Empty input stays empty, and text matching neither pattern is returned unchanged.
     */
    private fun normalizedIndiaTimestamp(value: Any?): String {
        val raw = value?.toString()?.trim().orEmpty()
        if (raw.isEmpty()) return raw
        val formats = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX")
        val parsed = formats.firstNotNullOfOrNull { pattern ->
            runCatching {
                SimpleDateFormat(pattern, Locale.US)
                    .apply { isLenient = false }
                    .parse(raw)
            }.getOrNull()
        } ?: return raw
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("Asia/Kolkata")
        }.format(parsed)
    }

    private fun extractAccessToken(body: String): String? =
        parseObject(body)?.let { findToken(it, setOf("access_token", "accessToken", "token")) }

    private fun extractRefreshToken(body: String): String? =
        parseObject(body)?.let { findToken(it, setOf("refresh_token", "refreshToken", "refresh")) }

    /**
     * Checks this level's keys first, in the order given, skipping blank values and stripping a
     * Bearer prefix. It then searches nested data, auth and tokens objects in that order,
     * recursing until one yields a token; for example, {"data":{"token":"Bearer abc"}} gives abc.
     */
    private fun findToken(root: JSONObject, keys: Set<String>): String? {
        keys.firstNotNullOfOrNull { key ->
            root.optString(key).trim().takeIf { it.isNotEmpty() }?.removePrefix("Bearer ")?.trim()
        }?.let { return it }
        listOf("data", "auth", "tokens").forEach { field ->
            root.optJSONObject(field)?.let { nested ->
                return findToken(nested, keys) ?: return@forEach
            }
        }
        return null
    }

    /**
     * Reads fields from a data object when there is one, else from the root. is_punched_in wins
     * when present and not null. Otherwise current_status IN means punched in, OUT or NONE means
     * out, and any other or missing status gives null.
     */
    private fun currentAttendanceState(body: String?): Boolean? {
        if (body.isNullOrBlank()) return null
        val root = parseObject(body) ?: return null
        val data = root.optJSONObject("data") ?: root
        if (data.has("is_punched_in") && !data.isNull("is_punched_in")) {
            return data.optBoolean("is_punched_in")
        }
        return when (data.optString("current_status").uppercase(Locale.ROOT)) {
            "IN" -> true
            "OUT", "NONE" -> false
            else -> null
        }
    }

    /**
     * Windows are rescheduled only when the repository reports that the stored state changed.
     */
    private fun applyServerPunchState(isIn: Boolean) {
        if (GeofenceRepository.recordServerPunchState(applicationContext, isIn)) {
            AttendanceWindowScheduler.apply(applicationContext)
        }
    }

    private fun applyConfirmedPunch(event: Map<String, Any?>, createdAtMs: Long) {
        val action = event["action"]?.toString() ?: return
        // Uses the event's creation time as the punch time, or the current time when that is
        // unknown.
        val punchedAtMs = if (createdAtMs > 0L) createdAtMs else System.currentTimeMillis()
        if (GeofenceRepository.recordConfirmedPunch(applicationContext, action, punchedAtMs)) {
            AttendanceWindowScheduler.apply(applicationContext)
        }
    }

    /**
     * Returns the rotation_active flag and a roster keyed by date, in server order. Rows with an
     * invalid date are skipped, and a valid date with a missing or malformed start or end is kept
     * with a null value. A missing schedule gives an empty roster, and a body without data gives
     * null, so nothing is merged.
     */
    private fun parseRoster(body: String?): Pair<Boolean, Map<String, ShiftDay?>>? {
        if (body.isNullOrBlank()) return null
        val root = parseObject(body) ?: return null
        val data = root.optJSONObject("data") ?: return null
        val active = data.optBoolean("rotation_active", false)
        val schedule = data.optJSONArray("schedule") ?: return active to emptyMap()
        val roster = linkedMapOf<String, ShiftDay?>()
        for (index in 0 until schedule.length()) {
            val row = schedule.optJSONObject(index) ?: continue
            val date = row.optString("date")
            if (AttendanceWindow.epochDayFor(date) == null) continue
            val shift = row.optJSONObject("shift")
            val start = parseShiftMinutes(shift?.optString("start_time"))
            val end = parseShiftMinutes(shift?.optString("end_time"))
            roster[date] = if (start != null && end != null) {
                ShiftDay(start, end)
            } else {
                null
            }
        }
        return active to roster
    }

    /**
     * Reads the leading H:MM or HH:MM, ignoring seconds, as minutes since midnight: 09:30:00 gives
     * 570, while 24:00 or 9:60 give null.
     */
    private fun parseShiftMinutes(value: String?): Int? {
        val match = SHIFT_PATTERN.find(value?.trim().orEmpty()) ?: return null
        val hour = match.groupValues[1].toIntOrNull() ?: return null
        val minute = match.groupValues[2].toIntOrNull() ?: return null
        return (hour.takeIf { it in 0..23 } ?: return null) * 60 +
            (minute.takeIf { it in 0..59 } ?: return null)
    }

    /**
     * Holds the result of one HTTP call. The flags below are case-insensitive substring checks on
     * the raw body, so any text containing those words matches.
     */
    data class HttpResult(val code: Int, val accepted: Boolean, val body: String?) {
        val indicatesDuplicate: Boolean
            get() {
                val normalized = body.orEmpty().lowercase(Locale.ROOT)
                return "duplicate" in normalized || "already processed" in normalized || "already punched" in normalized
            }

        val indicatesServerGeofenceMismatch: Boolean
            get() {
                val normalized = body.orEmpty().lowercase(Locale.ROOT)
                return (("outside" in normalized && "geofence" in normalized) ||
                    "geofence validation failed" in normalized)
            }

        val indicatesShiftOrTimingError: Boolean
            get() {
                val normalized = body.orEmpty().lowercase(Locale.ROOT)
                return "shift" in normalized || "timing" in normalized || "schedule" in normalized ||
                    "expired" in normalized || "window" in normalized || "not active" in normalized ||
                    "auto-closed" in normalized || "auto closed" in normalized
            }

        /**
         * The trimmed message field of a JSON body, or null when the body is missing, is not JSON,
         * or has a blank message.
         */
        val safeMessage: String?
            get() = body
                ?.let { runCatching { JSONObject(it).optString("message").trim() }.getOrNull() }
                ?.takeIf { it.isNotEmpty() }
    }

    companion object {
        /**
         * 12 hours in milliseconds; older events are discarded without being sent.
         */
        private const val MAX_EVENT_AGE_MS = 43_200_000L
        const val KEY_ROSTER_REFRESH = "roster_refresh"
        const val KEY_STATUS_REFRESH = "status_refresh"
        private const val ROSTER_DAYS = 14
        /**
         * Anchored only at the start, so text after the time is allowed.
         */
        private val SHIFT_PATTERN = Regex("""^(\d{1,2}):(\d{2})(?::(\d{2}))?""")
    }
}
