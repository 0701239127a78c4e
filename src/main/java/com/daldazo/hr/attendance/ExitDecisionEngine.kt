/*
 * Decides, one location fix at a time, whether the device has left every configured site. It
 * returns a decision plus the suspicion state that the caller passes back on the next call.
 * evaluate first short-circuits on office Wi-Fi, mock, stale or inaccurate fixes, and fixes inside
 * a site. It then opens or extends a suspicion that tracks first-outside time, fix count, best
 * accuracy and distance range. It confirms once enough fixes span the duration from
 * requiredDurationMs, attaching JSON evidence.
 */
package com.daldazo.hr.attendance

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONObject

object ExitDecisionEngine {
    const val ENGINE_VERSION = 1
    const val MAX_FIX_AGE_MS = 120_000L
    const val MAX_USABLE_ACCURACY_M = 150.0
    const val MAX_GOOD_ACCURACY_M = 35.0
    const val MAX_PLAUSIBLE_SPEED_MPS = 55.0 // faster movement between fixes is rejected as a teleport
    const val STILL_CONFIRM_MS = 35L * 60_000L
    const val MOVING_CONFIRM_MS = 10L * 60_000L
    const val UNKNOWN_ACTIVITY_CONFIRM_MS = 15L * 60_000L
    const val MIN_GOOD_FIXES = 4
    const val MOVEMENT_LOOKBACK_MS = 15L * 60_000L
    const val SUSPICION_STALE_MS = 180L * 60_000L

    data class Step(
        val decision: ExitDecision,
        val suspicion: ExitSuspicion?,
    )

    /**
     * The margin is half the radius but at least 100 m, so radius 80 gives 180 and radius 400
     * gives 600.
     */
    fun exitRadius(site: ExitSite): Double =
        site.radius + maxOf(site.radius * 0.5, 100.0)

    /**
     * Sets how long the device must stay outside: 15 min without activity data, 10 min if movement
     * was seen no earlier than 15 min before first leaving, else 35 min. A lastMovingAtMs of zero
     * counts as no movement.
     */
    fun requiredDurationMs(signals: ExitSignals, firstOutsideAtMs: Long): Long = when {
        !signals.activityAvailable -> UNKNOWN_ACTIVITY_CONFIRM_MS
        signals.lastMovingAtMs > 0L &&
            signals.lastMovingAtMs >= firstOutsideAtMs - MOVEMENT_LOOKBACK_MS -> MOVING_CONFIRM_MS
        else -> STILL_CONFIRM_MS
    }

    /**
     * Haversine distance on a sphere of mean Earth radius; min(1.0, a) keeps asin in range when
     * rounding pushes a just above one.
     */
    fun distanceMeters(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double
    ): Double {
        val earthRadius = 6_371_000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2).let { it * it } +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2).let { it * it }
        val c = 2 * asin(sqrt(min(1.0, a)))
        return earthRadius * c
    }

    fun evaluate(
        sites: List<ExitSite>,
        fix: ExitFix,
        signals: ExitSignals,
        existingSuspicion: ExitSuspicion?,
        sessionOpen: Boolean,
        nowMs: Long,
    ): Step {
        if (sites.isEmpty()) return Step(ExitDecision.None, null)

        // A suspicion whose last fix is over 180 minutes old is dropped, so the episode restarts
        // instead of resuming.
        val suspicion = existingSuspicion
            ?.takeIf { nowMs - it.lastFixAtMs <= SUSPICION_STALE_MS }

        // Office Wi-Fi overrides GPS: an open suspicion is cancelled, otherwise the device counts
        // as inside.
        if (signals.officeWifiSeen) {
            return if (suspicion != null) {
                Step(ExitDecision.Cancelled("OFFICE_WIFI"), null)
            } else {
                Step(ExitDecision.Inside, null)
            }
        }

        // Mock fixes keep any suspicion but never advance it.
        if (fix.isMock) {
            return Step(ExitDecision.Pending("MOCK_REJECTED"), suspicion)
        }

        // Accepts fixes up to 30 s ahead of nowMs and up to 120 s old, with accuracy above 0 and
        // at most 150 m.
        val age = nowMs - fix.timeMs
        if (age !in -30_000L..MAX_FIX_AGE_MS ||
            fix.accuracy <= 0.0 ||
            fix.accuracy > MAX_USABLE_ACCURACY_M
        ) {
            return if (suspicion != null) {
                Step(ExitDecision.Pending("UNUSABLE_FIX"), suspicion)
            } else {
                Step(ExitDecision.None, null)
            }
        }

        val distances = sites.associateWith { site ->
            distanceMeters(fix.latitude, fix.longitude, site.latitude, site.longitude)
        }
        // Being within any site's plain radius ends the episode.
        if (distances.any { (site, distance) -> distance <= site.radius }) {
            return Step(
                if (suspicion != null) ExitDecision.Cancelled("INSIDE_FIX") else ExitDecision.Inside,
                null
            )
        }

        val nearest = distances.minBy { it.value }
        val activeSite = nearest.key
        val currentDistance = nearest.value
        // Every site must be cleared by its exit radius even at the worst case of the fix's accuracy
        val movementCredible = distances.all { (site, distance) ->
            distance - fix.accuracy >= exitRadius(site)
        }
        val accuracyAcceptable = fix.accuracy <= MAX_GOOD_ACCURACY_M
        // Fixes in the band between a site's radius and its exit radius neither cancel nor advance
        // a suspicion. For example, with radius 100, exit radius 200 and accuracy 20, the fix must
        // be at least 220 m away.
        if (!accuracyAcceptable || !movementCredible) {
            return if (suspicion != null) {
                Step(ExitDecision.Pending("AMBIGUOUS_FIX"), suspicion)
            } else {
                Step(ExitDecision.None, null)
            }
        }
        // Without an open session nothing is tracked, even for a clearly outside fix.
        if (!sessionOpen) return Step(ExitDecision.None, null)

        // The first credible outside fix returns at once with a one-fix suspicion; only the else
        // branch feeds the confirmation check.
        val next = if (suspicion == null) {
            return Step(
                ExitDecision.Pending("SUSPICION_OPENED"),
                ExitSuspicion(
                    siteId = activeSite.id,
                    firstOutsideAtMs = fix.timeMs,
                    lastFixAtMs = fix.timeMs,
                    lastLatitude = fix.latitude,
                    lastLongitude = fix.longitude,
                    goodFixCount = 1,
                    bestAccuracy = fix.accuracy,
                    minDistance = currentDistance,
                    maxDistance = currentDistance,
                )
            )
        } else {
            // Ignoring fixes not newer than the last one also keeps elapsedSeconds positive.
            if (fix.timeMs <= suspicion.lastFixAtMs) {
                return Step(ExitDecision.Pending("DUPLICATE_FIX"), suspicion)
            }
            val movedMeters = distanceMeters(
                suspicion.lastLatitude,
                suspicion.lastLongitude,
                fix.latitude,
                fix.longitude
            )
            val elapsedSeconds = (fix.timeMs - suspicion.lastFixAtMs) / 1000.0
            val speed = if (elapsedSeconds > 0.0) movedMeters / elapsedSeconds else 0.0
            // For example, 6 km in 100 s is 60 m/s, which is rejected and leaves the suspicion
            // unchanged.
            if (speed > MAX_PLAUSIBLE_SPEED_MPS) {
                return Step(ExitDecision.Pending("TELEPORT_REJECTED"), suspicion)
            }
            suspicion.copy(
                lastFixAtMs = fix.timeMs,
                lastLatitude = fix.latitude,
                lastLongitude = fix.longitude,
                goodFixCount = suspicion.goodFixCount + 1,
                bestAccuracy = min(suspicion.bestAccuracy, fix.accuracy),
                minDistance = min(suspicion.minDistance, currentDistance),
                maxDistance = maxOf(suspicion.maxDistance, currentDistance),
            )
        }

        val requiredMs = requiredDurationMs(signals, next.firstOutsideAtMs)
        val actualMs = fix.timeMs - next.firstOutsideAtMs
        // For example, a fourth fix 12 min after first outside, with recent movement requiring 10
        // min, passes.
        if (next.goodFixCount < MIN_GOOD_FIXES || actualMs < requiredMs) {
            return Step(ExitDecision.Pending("GATHERING"), next)
        }

        // Falls back to the nearest site if the suspicion's site is no longer in the list.
        val confirmedSite = sites.firstOrNull { it.id == next.siteId } ?: activeSite
        val moved = signals.lastMovingAtMs > 0L &&
            signals.lastMovingAtMs >= next.firstOutsideAtMs - MOVEMENT_LOOKBACK_MS
        // office_wifi_seen is always false here because a seen office Wi-Fi returned earlier.
        val proof = JSONObject()
            .put("engine_version", ENGINE_VERSION)
            .put("decision", "EXIT_CONFIRMED")
            .put("first_outside_at_ms", next.firstOutsideAtMs)
            .put("confirmed_at_ms", fix.timeMs)
            .put("duration_sec", actualMs / 1000)
            .put("gps_fix_count", next.goodFixCount)
            .put("best_accuracy_m", next.bestAccuracy)
            .put("min_distance_m", next.minDistance)
            .put("max_distance_m", next.maxDistance)
            .put("exit_radius_m", exitRadius(confirmedSite))
            .put("activity", signals.activity)
            .put("moved", moved)
            .put("office_wifi_known", signals.officeWifiKnown)
            .put("office_wifi_seen", false)
        return Step(
            ExitDecision.Confirmed(
                site = confirmedSite,
                firstOutsideAtMs = next.firstOutsideAtMs,
                evidence = proof,
                lastFix = fix,
                distanceMeters = distances[confirmedSite] ?: currentDistance,
            ),
            null
        )
    }
}
