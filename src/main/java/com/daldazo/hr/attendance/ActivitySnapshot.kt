/*
 * Read-only view of the tracker's registration, latest activity and last movement time.
 */
package com.daldazo.hr.attendance

data class ActivitySnapshot(
    val available: Boolean,
    val activity: String,
    val lastMovingAtMs: Long,
)
