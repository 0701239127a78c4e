/*
 * Checks OfficeWifiStore's per-site radio learning and blocking with a fixed millisecond clock and
 * a single visible BSSID at -60 dBm. Trust needs sightings on two distinct days, a radio seen far
 * away on two distinct days is no longer trusted, and retainSites forgets learned radios for any
 * site not listed.
 */
package com.daldazo.hr.attendance

import android.app.Application
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The office Wi-Fi store's rules: when a radio is trusted, when it is blocked, which sites are kept. */
@RunWith(RobolectricTestRunner::class)
class OfficeWifiStoreTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val now = 1_750_000_000_000L
    private val day = 86_400_000L
    private val visible = mapOf("00:11:22:33:44:55" to -60)

    @Test
    fun radioIsTrustedOnceLearnedOnTwoDistinctDaysAndBlockedOnceSeenFarAwayOnTwo() {
        OfficeWifiStore.learn(app, 7, now - day, visible)
        // The second sighting is one minute after the first, on the same day, so it does not count
        // as a second day.
        OfficeWifiStore.learn(app, 7, now - day + 60_000L, visible)
        assertFalse(OfficeWifiStore.officeWifiSeen(app, listOf(7), visible))
        OfficeWifiStore.learn(app, 7, now, visible)
        // The sighting exactly one day later is the second distinct day, and only now is the radio
        // trusted.
        assertTrue(OfficeWifiStore.officeWifiSeen(app, listOf(7), visible))

        // A far-away sighting on a single day does not block yet. The next day's does, which the
        // true return signals.
        assertFalse(OfficeWifiStore.recordFarAwayObservation(app, now, visible))
        assertTrue(OfficeWifiStore.recordFarAwayObservation(app, now + day, visible))
        assertFalse(OfficeWifiStore.officeWifiSeen(app, listOf(7), visible))
    }

    @Test
    fun retainSitesDropsTheSitesNotKept() {
        for (site in listOf(7, 8)) {
            OfficeWifiStore.learn(app, site, now - day, visible)
            OfficeWifiStore.learn(app, site, now, visible)
        }
        // Both sites had radios learned on two days. Keeping only 7 drops site 8's learned radios.
        OfficeWifiStore.retainSites(app, listOf(7))
        assertTrue(OfficeWifiStore.hasLearned(app, listOf(7)))
        assertFalse(OfficeWifiStore.hasLearned(app, listOf(8)))
    }
}
