package com.daldazo.hr.attendance

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The exit engine's rules for fixes it must not count. */
@RunWith(RobolectricTestRunner::class)
class ExitDecisionEngineTest {
    private val site = ExitSite(7, 12.9716, 77.5946, 150.0)
    private val t0 = 1_700_000_000_000L

    private fun fixAt(north: Double, atMs: Long, accuracy: Double = 10.0) =
        ExitFix(site.latitude + north / 111_195.0, site.longitude, accuracy, atMs)

    private fun step(fix: ExitFix, suspicion: ExitSuspicion?, nowMs: Long = fix.timeMs) =
        ExitDecisionEngine.evaluate(listOf(site), fix, ExitSignals(), suspicion, sessionOpen = true, nowMs = nowMs)

    @Test
    fun unusableTeleportAndDuplicateFixesNeitherOpenNorAdvanceASuspicion() {
        // Unusable (too coarse, or older than 2 minutes): no suspicion is opened.
        assertEquals(ExitDecision.None, step(fixAt(1_000.0, t0, accuracy = 200.0), null).decision)
        assertEquals(ExitDecision.None, step(fixAt(1_000.0, t0), null, nowMs = t0 + 121_000).decision)

        val opened = step(fixAt(1_000.0, t0), null)
        assertEquals(ExitDecision.Pending("SUSPICION_OPENED"), opened.decision)
        val suspicion = opened.suspicion!!

        // An open suspicion is kept unchanged by each rejected fix.
        for ((fix, reason) in listOf(
            fixAt(1_050.0, t0 + 60_000, accuracy = 200.0) to "UNUSABLE_FIX",
            fixAt(1_050.0, t0) to "DUPLICATE_FIX",
            fixAt(20_000.0, t0 + 60_000) to "TELEPORT_REJECTED", // 19 km in a minute
        )) {
            val result = step(fix, suspicion)
            assertEquals(ExitDecision.Pending(reason), result.decision)
            assertSame(suspicion, result.suspicion)
        }
    }

    @Test
    fun suspicionKeepsGatheringUntilEnoughFixesAndTime() {
        var suspicion = step(fixAt(1_000.0, t0), null).suspicion
        // Enough time (15 min, activity unknown) but only 2 fixes.
        assertEquals(ExitDecision.Pending("GATHERING"), step(fixAt(1_000.0, t0 + 15 * 60_000), suspicion).decision)
        // 4 fixes, but within 10 minutes.
        for (minute in listOf(4, 8, 10)) {
            val result = step(fixAt(1_000.0, t0 + minute * 60_000L), suspicion)
            assertEquals(ExitDecision.Pending("GATHERING"), result.decision)
            suspicion = result.suspicion
        }
        assertEquals(4, suspicion!!.goodFixCount)
    }
}
