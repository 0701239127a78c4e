package com.daldazo.hr.attendance

/**
 * Observable conditions the engine can use as supporting evidence.
 * Built by callers from the Wi-Fi store and the activity tracker.
 */
data class ExitSignals(
    /** Office Wi-Fi is visible right now. */
    val officeWifiSeen: Boolean = false,
    /** Office Wi-Fi has been learned on this device for one of the sites. */
    val officeWifiKnown: Boolean = false,
    /** Activity label from the activity tracker. */
    val activity: String = ACTIVITY_UNKNOWN,
    /** When the phone was last observed moving. */
    val lastMovingAtMs: Long = 0L,
    /** Whether activity signals are available. */
    val activityAvailable: Boolean = false
) {
    /**
     * Labels the engine compares against the tracker's activity string.
     */
    companion object {
        const val ACTIVITY_UNKNOWN = "UNKNOWN"
        const val ACTIVITY_STILL = "STILL"
    }
}
