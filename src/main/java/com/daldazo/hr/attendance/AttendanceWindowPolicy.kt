package com.daldazo.hr.attendance

/** Shift schedule and punch state that decide when the punch window is open. */
data class AttendanceWindowPolicy(
    val shiftDays: Map<Long, ShiftDay?> = emptyMap(),
    val fallback: ShiftDay? = null,
    val leadMinutes: Long = 60L,
    val trailMinutes: Long = 60L,
    val isPunchedIn: Boolean = false,
    val lastPunchOutAbs: Long? = null
) {
    /**
     * Date entries that are all null with no fallback count as no shift info, so the window stays
     * ungated.
     */
    val hasAnyShiftInfo: Boolean
        get() = fallback != null || shiftDays.values.any { it != null }
}
