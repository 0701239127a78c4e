package com.daldazo.hr.attendance

/** A shift's start and end, in minutes. */
data class ShiftDay(val startMinutes: Int, val endMinutes: Int)
