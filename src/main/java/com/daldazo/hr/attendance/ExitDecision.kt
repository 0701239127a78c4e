package com.daldazo.hr.attendance

import org.json.JSONObject

/** What one fix means for the exit pipeline; [ExitDecisionEngine] makes it, [ExitMonitor] acts on it. */
sealed class ExitDecision {
    object None : ExitDecision()

    object Inside : ExitDecision()

    data class Pending(val reason: String) : ExitDecision()

    data class Cancelled(val reason: String) : ExitDecision()

    /**
     * The exit is proven: [evidence] is the engine's proof (mutable, the monitor adds times to it)
     * and [lastFix] the fix that confirmed it.
     */
    data class Confirmed(
        val site: ExitSite,
        val firstOutsideAtMs: Long,
        val evidence: JSONObject,
        val lastFix: ExitFix,
        val distanceMeters: Double,
    ) : ExitDecision()
}
