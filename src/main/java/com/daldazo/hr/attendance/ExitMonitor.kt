/*
 * Turns each incoming location fix into an exit decision and acts on it. onFix gates on
 * monitoring, assignments and the attendance window, then builds sites, the fix and Wi-Fi and
 * activity signals. It passes them with the stored suspicion to ExitDecisionEngine.evaluate, saves
 * the returned suspicion and dispatches on the decision. State lives in one SharedPreferences file
 * holding the JSON suspicion and a watch deadline: requestExitCheck extends the deadline and
 * enqueues a uniquely named WorkManager job, while endWatch and reset clear it. A confirmed exit
 * flows through onConfirmed, which records it, sets local presence to OUT and queues a verified
 * event for sync.
 */
package com.daldazo.hr.attendance

import android.content.Context
import android.location.Location
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Coordinates the exit pipeline: raw fixes → [ExitDecisionEngine] → verified OUT.
 * This class owns persistence, Wi-Fi learning and side effects.
 */
object ExitMonitor {
    /**
     * 25 minutes, which is 1,500,000 ms; requestExitCheck moves the deadline to at least now plus
     * this.
     */
    const val WATCH_WINDOW_MS = 25L * 60L * 1000L
    /**
     * Delay before the first worker check after a new suspicion: 2 minutes, which is 120,000 ms.
     */
    const val CHECK_INTERVAL_MS = 2L * 60L * 1000L
    /**
     * Unique work name, so at most one exit-check job with this name exists; reset cancels it by
     * this name.
     */
    const val EXIT_CHECK_WORK = "daldazo_exit_check"

    // A fix this accurate and this far beyond every site's exit radius contradicts an
    // office Wi-Fi sighting.
    private const val WIFI_CONTRADICTION_EXTRA_DISTANCE_M = 500.0
    /**
     * Only fixes with accuracy in (0, 20] m may contradict Wi-Fi; with an exit radius of 150 m, a
     * 10 m fix must be at least 660 m from the site.
     */
    private const val WIFI_CONTRADICTION_MAX_ACCURACY_M = 20.0

    // Worst accuracy a fix may have to teach the Wi-Fi store about a site.
    private const val WIFI_LEARN_MAX_ACCURACY_M = 30.0

    private const val PREFS = "daldazo_exit_monitor"
    /**
     * Holds the JSON of the current ExitSuspicion; a missing key means no suspicion.
     */
    private const val SUSPICION = "suspicion_v1"
    /**
     * Epoch-ms deadline of the watch; a missing key reads as 0, which is never in the future.
     */
    private const val WATCH_UNTIL = "watch_until_v1"

    /**
     * Locks on the ExitMonitor object, so two fixes cannot load the same previous suspicion and
     * overwrite each other's saved result.
     */
    @Synchronized
    fun onFix(context: Context, location: Location, source: String): ExitDecision {
        val appContext = context.applicationContext
        // These two early returns leave any stored suspicion untouched, unlike the window check
        // below.
        if (!GeofenceRepository.isMonitoringEnabled(appContext)) return ExitDecision.None
        val assignments = GeofenceRepository.assignments(appContext)
        if (assignments.isEmpty()) return ExitDecision.None
        // Uses the fix's own timestamp, so a late-delivered fix is judged by when it was taken.
        if (!GeofenceRepository.isWithinAttendanceWindow(appContext, location.time)) {
            // Outside the window a passive exit must not leave a lingering suspicion.
            saveSuspicion(appContext, null)
            return ExitDecision.None
        }

        // Wall-clock time, used for evaluation and Wi-Fi learning freshness; it is kept apart from
        // fix.timeMs.
        val now = System.currentTimeMillis()
        val sites = assignments.map {
            ExitSite(it.id, it.latitude, it.longitude, it.radius)
        }
        // One scan is read and reused for both sightings and the far-away record, so they judge
        // the same access points.
        val apObservations = OfficeWifiStore.visibleAccessPoints(appContext)
        var officeWifiSeen =
            OfficeWifiStore.officeWifiSeen(appContext, sites.map { it.id }, apObservations)
        // Mock fixes never count as a Wi-Fi contradiction, never mark a departure and never teach
        // Wi-Fi.
        val fix = ExitFix(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracy = location.accuracy.toDouble(),
            timeMs = location.time,
            isMock = location.isFromMockProvider
        )

        // A fresh, accurate fix far from every site contradicts the Wi-Fi sighting.
        if (officeWifiSeen && !fix.isMock && isFarFromEverySite(sites, fix)
            && OfficeWifiStore.recordFarAwayObservation(appContext, now, apObservations)
        ) {
            // Reached only when the store's recordFarAwayObservation returns true for this scan.
            GeofenceRepository.recordRawTransition(appContext, "OFFICE_WIFI_BLOCKED")
            // The store may now disregard these access points; read the sighting again.
            officeWifiSeen =
                OfficeWifiStore.officeWifiSeen(appContext, sites.map { it.id }, apObservations)
        }
        // A confident fix clear of every site, with no office Wi-Fi in sight, marks a departure.
        if (!fix.isMock && !officeWifiSeen &&
            isClearlyOutsideEverySite(sites, fix)
        ) {
            // Marked independently of the engine's decision below.
            GeofenceRepository.markDeparture(appContext, fix.timeMs)
        }
        val activity = ActivityTransitionTracker.signals(appContext)
        val signals = ExitSignals(
            officeWifiSeen = officeWifiSeen,
            officeWifiKnown = OfficeWifiStore.hasLearned(appContext, sites.map { it.id }),
            activity = activity.activity,
            lastMovingAtMs = activity.lastMovingAtMs,
            activityAvailable = activity.available
        )

        // Read before evaluate; later used to detect a fresh suspicion and to name the site of a
        // cancellation.
        val previous = loadSuspicion(appContext)
        val result = ExitDecisionEngine.evaluate(
            sites, fix, signals, previous, isPunchedIn(appContext), now
        )
        // Saved for every decision; a null suspicion removes the stored key.
        saveSuspicion(appContext, result.suspicion)

        when (val decision = result.decision) {
            is ExitDecision.Inside -> learnWifiIfStrong(appContext, sites, fix, now)
            is ExitDecision.Cancelled -> {
                // The cancellation reason is embedded in the transition name; the site id is null
                // when there was no prior suspicion.
                GeofenceRepository.recordRawTransition(
                    appContext,
                    "EXIT_CANCELLED_${decision.reason}",
                    previous?.siteId,
                    source,
                    fix.timeMs
                )
                // Only an office Wi-Fi cancellation ends the watch; other reasons leave the
                // deadline so checks may continue.
                if (decision.reason == "OFFICE_WIFI") {
                    endWatch(appContext)
                }
                // A cancelling fix can still teach Wi-Fi if it passes the accuracy and containment
                // tests.
                learnWifiIfStrong(appContext, sites, fix, now)
            }
            is ExitDecision.Pending -> {
                // Only the transition from no stored suspicion to one logs and arms a check; later
                // pending fixes of the same suspicion do not.
                if (previous == null && result.suspicion != null) {
                    GeofenceRepository.recordRawTransition(
                        appContext,
                        "EXIT_SUSPECTED",
                        result.suspicion.siteId,
                        source,
                        fix.timeMs
                    )
                    // Arms the watch, and under KEEP an already queued job is left as it is.
                    requestExitCheck(appContext, "SUSPICION_$source", delayMs = CHECK_INTERVAL_MS)
                }
            }
            is ExitDecision.Confirmed -> onConfirmed(appContext, decision, source, assignments)
            ExitDecision.None -> Unit
        }
        return result.decision
    }

    private fun onConfirmed(
        context: Context,
        confirmed: ExitDecision.Confirmed,
        source: String,
        assignments: List<WorkAssignment>
    ) {
        // The watch ends before the assignment lookup, so it stops even if the confirmed site is
        // no longer assigned.
        endWatch(context)
        // The confirmed site identifies the assignment; no nearest-site guess is made.
        val assignment = assignments.firstOrNull { it.id == confirmed.site.id } ?: return
        // The first time outside, not the confirmation time, is used for the transition, presence
        // and event.
        val exitAt = confirmed.firstOutsideAtMs
        GeofenceRepository.recordRawTransition(
            context,
            "EXIT_CONFIRMED",
            assignment.id,
            source,
            exitAt
        )
        // Read the per-window policy state before the local presence is switched to OUT.
        val closedPerWindowSession =
            GeofenceRepository.isPunchedInPerWindowPolicy(context)
        // An event is queued when this accepts the OUT state or when a per-window session was open
        // before the switch.
        val accepted = GeofenceRepository.confirmVerifiedPresence(
            context = context,
            state = "OUT",
            siteId = assignment.id,
            atMs = exitAt
        )
        // Runs even when no event is queued below.
        AttendanceNotificationHelper.markAllOutside(context)
        if (!accepted && !closedPerWindowSession) {
            return
        }
        // JSONObject.put returns the same object, so confirmed.evidence itself gains these two
        // keys.
        val evidence = confirmed.evidence
            .put("first_outside_at", isoIndia(exitAt))
            .put("confirmed_at", isoIndia(confirmed.lastFix.timeMs))
        val event = GeofenceRepository.enqueueVerifiedEvent(
            context = context,
            state = "OUT",
            assignment = assignment,
            latitude = confirmed.lastFix.latitude,
            longitude = confirmed.lastFix.longitude,
            accuracy = confirmed.lastFix.accuracy,
            distanceMeters = confirmed.distanceMeters,
            evidenceType = "EXIT_ENGINE_$source",
            atMs = exitAt,
            evidence = evidence
        )
        // Sync is requested only when the repository returned an event.
        if (event != null) {
            GeofenceRepository.scheduleSync(context, immediate = true)
        }
    }

    /**
     * A new formatter per call, since SimpleDateFormat is not thread-safe; XXX renders the fixed
     * offset as +05:30.
     */
    private fun isoIndia(ms: Long): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        format.timeZone = TimeZone.getTimeZone("Asia/Kolkata")
        return format.format(Date(ms))
    }

    /**
     * Counts as IN either by confirmed presence or by the per-window policy state.
     */
    fun isPunchedIn(context: Context): Boolean =
        GeofenceRepository.confirmedPresence(context) == "IN" ||
            GeofenceRepository.isPunchedInPerWindowPolicy(context)

    private fun learnWifiIfStrong(
        context: Context,
        sites: List<ExitSite>,
        fix: ExitFix,
        nowMs: Long
    ) {
        // Non-positive accuracy is treated as unknown; only fixes of at most 30 m may teach.
        if (fix.isMock || fix.accuracy <= 0.0 || fix.accuracy > WIFI_LEARN_MAX_ACCURACY_M) return
        // Fixes taken more than 2 minutes before now are too stale to teach.
        if (nowMs - fix.timeMs > 2 * 60_000L) return
        // The whole accuracy circle must fit in the radius: with radius 100 m and accuracy 20 m,
        // the distance must be at most 80 m. The first match in assignment order wins.
        val site = sites.firstOrNull {
            fix.accuracy + ExitDecisionEngine.distanceMeters(
                fix.latitude,
                fix.longitude,
                it.latitude,
                it.longitude
            ) <= it.radius
        } ?: return
        OfficeWifiStore.learn(context, site.id, nowMs)
    }

    internal fun enqueueCheck(
        context: Context,
        source: String,
        initialDelayMs: Long,
        policy: ExistingWorkPolicy
    ) {
        // Negative delays are clamped to zero; the caller's policy decides whether an existing job
        // is kept or replaced.
        val work = OneTimeWorkRequest.Builder(ExitCheckWorker::class.java)
            .setInputData(Data.Builder().putString("source", source).build())
            .setInitialDelay(initialDelayMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
            .addTag("daldazo_geofence_verification")
            .build()
        WorkManager.getInstance(context.applicationContext)
            .enqueueUniqueWork(EXIT_CHECK_WORK, policy, work)
    }

    /** Evidence block for a confirmed entry event. */
    fun entryEvidence(
        context: Context,
        siteId: Int,
        accuracy: Double,
        distanceMeters: Double,
        firstInsideAtMs: Long
    ) = JSONObject().apply {
        val appContext = context.applicationContext
        val signals = ActivityTransitionTracker.signals(appContext)
        put("engine_version", 1)
        put("decision", "ENTRY_CONFIRMED")
        put("first_inside_at", isoIndia(firstInsideAtMs))
        put("confirmed_at", isoIndia(System.currentTimeMillis()))
        // Clamped so a future firstInsideAtMs gives 0; 90,500 ms ago gives 90 because of integer
        // division.
        put("duration_sec", ((System.currentTimeMillis() - firstInsideAtMs) / 1000).coerceAtLeast(0L))
        // A single fix is described, so minimum and maximum distance carry the same value.
        put("gps_fix_count", 1)
        put("best_accuracy_m", accuracy)
        put("min_distance_m", distanceMeters)
        put("max_distance_m", distanceMeters)
        put("activity", signals.activity)
        put("office_wifi_known", OfficeWifiStore.hasLearned(appContext, listOf(siteId)))
        put("office_wifi_seen", OfficeWifiStore.officeWifiSeen(appContext, listOf(siteId)))
    }

    // --- State ---------------------------------------------------------------

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Corrupt or unparsable JSON yields null, which is handled exactly like no suspicion.
     */
    private fun loadSuspicion(context: Context): ExitSuspicion? = runCatching {
        val raw = prefs(context).getString(SUSPICION, null) ?: return@runCatching null
        ExitSuspicion.fromJson(JSONObject(raw))
    }.getOrNull()

    /**
     * apply() writes asynchronously; the in-memory prefs reflect the change at once.
     */
    private fun saveSuspicion(context: Context, suspicion: ExitSuspicion?) {
        prefs(context).edit().apply {
            if (suspicion == null) remove(SUSPICION)
            else putString(SUSPICION, suspicion.toJson().toString())
        }.apply()
    }

    /** A stored suspicion counts as active while its last fix is at most three hours old. */
    fun hasActiveSuspicion(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean {
        val suspicion = loadSuspicion(context) ?: return false
        // 3 hours is 10,800,000 ms, and the boundary is inclusive.
        return nowMs - suspicion.lastFixAtMs <= 3L * 60L * 60L * 1000L
    }

    /** Arms (or extends) the bounded high-cadence watch. Never for users not IN. */
    fun requestExitCheck(
        context: Context,
        source: String,
        atMs: Long = System.currentTimeMillis(),
        delayMs: Long = 0L
    ) {
        val appContext = context.applicationContext
        if (!GeofenceRepository.isMonitoringEnabled(appContext)) return
        if (GeofenceRepository.assignments(appContext).isEmpty()) return
        // Uses the current time, not atMs, so a late request outside the window is dropped.
        if (!GeofenceRepository.isWithinAttendanceWindow(appContext)) return
        if (!isPunchedIn(appContext)) return

        val now = System.currentTimeMillis()
        // maxOf means a request only ever extends: a stored deadline 40 minutes ahead stays, one 5
        // minutes ahead becomes now plus 25 minutes.
        val watchUntil = maxOf(prefs(appContext).getLong(WATCH_UNTIL, 0L), now + WATCH_WINDOW_MS)
        prefs(appContext).edit().putLong(WATCH_UNTIL, watchUntil).apply()
        GeofenceRepository.recordRawTransition(
            appContext, "EXIT_CHECK_REQUESTED", source = source, atMs = atMs
        )
        // With KEEP, a later call's delayMs is ignored while a job with this name is still queued.
        enqueueCheck(appContext, source, delayMs, ExistingWorkPolicy.KEEP)
    }

    /**
     * Watching lasts while either an active suspicion exists or the deadline lies in the future.
     */
    fun isWatching(context: Context, nowMs: Long = System.currentTimeMillis()): Boolean =
        hasActiveSuspicion(context, nowMs) || prefs(context).getLong(WATCH_UNTIL, 0L) > nowMs

    fun endWatch(context: Context) {
        prefs(context).edit().remove(WATCH_UNTIL).apply()
    }

    /**
     * True only when this accurate fix is, even after subtracting its accuracy, more than
     * 500 m beyond the exit radius of every configured site.
     */
    private fun isFarFromEverySite(sites: List<ExitSite>, fix: ExitFix): Boolean {
        // Accuracy outside (0, 20] m rules the fix out; the all{} check below is true for an empty
        // list, but onFix returns earlier when there are no assignments.
        if (fix.accuracy <= 0.0 || fix.accuracy > WIFI_CONTRADICTION_MAX_ACCURACY_M) return false
        return sites.all { site ->
            val distance = ExitDecisionEngine.distanceMeters(
                fix.latitude, fix.longitude, site.latitude, site.longitude
            )
            // With exit radius 150 m and accuracy 15 m, the distance must be at least 665 m.
            distance - fix.accuracy >= ExitDecisionEngine.exitRadius(site) + WIFI_CONTRADICTION_EXTRA_DISTANCE_M
        }
    }

    /**
     * True only when a fix of at most 35 m accuracy is, even after subtracting its accuracy,
     * beyond the exit radius of every configured site.
     */
    private fun isClearlyOutsideEverySite(sites: List<ExitSite>, fix: ExitFix): Boolean {
        // With exit radius 150 m and accuracy 30 m, the distance must be at least 180 m; accuracy
        // outside (0, 35] m returns false.
        if (fix.accuracy <= 0.0 || fix.accuracy > 35.0) return false
        return sites.all { site ->
            val distance = ExitDecisionEngine.distanceMeters(
                fix.latitude, fix.longitude, site.latitude, site.longitude
            )
            distance - fix.accuracy >= ExitDecisionEngine.exitRadius(site)
        }
    }

    // --- Diagnostics / debug -------------------------------------------------

    fun status(context: Context): Map<String, Any> {
        val appContext = context.applicationContext
        return mapOf(
            "monitoringEnabled" to GeofenceRepository.isMonitoringEnabled(appContext),
            "withinWindow" to GeofenceRepository.isWithinAttendanceWindow(appContext),
            "punchedIn" to isPunchedIn(appContext),
            "exitConfirming" to isWatching(appContext),
            "exitSuspected" to hasActiveSuspicion(appContext),
            "autoInPaused" to GeofenceRepository.isAutoInSuppressed(appContext),
            "locationEnabled" to AutoAttendanceMaintenance.isLocationEnabled(appContext)
        )
    }

    fun reset(context: Context) {
        // Clears both the suspicion and the watch deadline, then cancels the queued check job.
        prefs(context).edit().clear().apply()
        WorkManager.getInstance(context.applicationContext).cancelUniqueWork(EXIT_CHECK_WORK)
    }
}
